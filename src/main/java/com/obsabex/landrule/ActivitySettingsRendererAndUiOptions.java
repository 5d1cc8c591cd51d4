/*
 * Shows a settings screen where the user picks a map renderer type from a spinner and toggles five
 * touch and zoom options stored as bit flags in AppSettings. Each user change is written straight
 * to AppSettings, and the screen is then redrawn from the stored values by updateCheckboxes. Every
 * time the code sets a widget itself, it first detaches the spinner and checkbox listeners through
 * setListenersEnabled, so that change is not taken as user input and written back. Renderer type 1
 * clears all interaction flags and greys out the checkboxes, type 2 leaves them editable, and any
 * other stored type throws.
 */
package com.obsabex.landrule;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import adapters.RenderTypeAdapter;

import app.map.AppSettings;
import app.map.BitFlags;

public class ActivitySettingsRendererAndUiOptions extends ActivityBase {

    private RenderTypeAdapter rendererModeAdapter;
    private Spinner rendererModeSpinner;
    private CheckBox flingSupport;
    private CheckBox pinchZoomSupport;
    private CheckBox doubleTapZoomInSupport;
    private CheckBox tripleTapZoomOutSupport;
    private CheckBox zoomButtons;

    // -----------------------------------------------------------------------------------------------------------------
    // Lifecycle functions
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_render_and_ui_options);
        this.initViews();
    }

    /**
     * Looks up the widgets and attaches the renderer choices to the spinner, then copies the
     * stored settings into them; the listeners attached here are replaced by setListenersEnabled
     * before any setting is applied.
     */
    private void initViews() {
        this.setTitle(this.getString(R.string.activity_settings_renderer_and_ui_options_title));

        this.rendererModeAdapter = new RenderTypeAdapter(this);
        rendererModeSpinner = findViewById(R.id.spinner_renderer_mode);
        this.rendererModeSpinner.setAdapter(this.rendererModeAdapter);  // rendererModeSpinner will show choices in rendererModeAdapter

        flingSupport = findViewById(R.id.fling_support);
        flingSupport.setOnCheckedChangeListener(this.checkedChangeListener);

        pinchZoomSupport = findViewById(R.id.pinch_zoom_support);
        pinchZoomSupport.setOnCheckedChangeListener(this.checkedChangeListener);

        doubleTapZoomInSupport = findViewById(R.id.double_tap_to_zoom_in_support);
        doubleTapZoomInSupport.setOnCheckedChangeListener(this.checkedChangeListener);

        tripleTapZoomOutSupport = findViewById(R.id.triple_tap_to_zoom_out_support);
        tripleTapZoomOutSupport.setOnCheckedChangeListener(this.checkedChangeListener);

        zoomButtons = findViewById(R.id.zoom_buttons);
        zoomButtons.setOnCheckedChangeListener(this.checkedChangeListener);

        // Must run after every view field is assigned, because setListenersEnabled touches the
        // spinner and all five checkboxes and would fail on a null field.
        this.loadRendererMode();
        this.updateCheckboxes();
    }

    /**
     * Selects the stored renderer type in the spinner, then refreshes the checkboxes to match it.
     */
    private void loadRendererMode() {
            // Selecting the item in code must not reach itemSelectedListener, which would write
            // the same type back through setRendererMode.
            this.setListenersEnabled(false);

                int renderType = AppSettings.getInstance().getRenderType();
                RenderTypeAdapter.selectType(this.rendererModeSpinner, this.rendererModeAdapter, renderType);

            this.setListenersEnabled(true);

        this.updateCheckboxes();
    }

    /**
     * Sets each checkbox from one bit of the stored interaction value and enables or disables them
     * all by renderer type, with listeners detached so setChecked does not rewrite the flags.
     */
    private void updateCheckboxes() {

        this.setListenersEnabled(false);

            int uiInteractionSettings = AppSettings.getInstance().getUiInteractionType();

            // Bits map 1 to fling, 2 to pinch, 4 to double tap, 8 to triple tap and 16 to zoom
            // buttons; a stored value of 19 (16 + 2 + 1) checks fling, pinch and zoom buttons
            // only.
            this.flingSupport.setChecked(BitFlags.hasBit1(uiInteractionSettings));
            this.pinchZoomSupport.setChecked(BitFlags.hasBit2(uiInteractionSettings));
            this.doubleTapZoomInSupport.setChecked(BitFlags.hasBit4(uiInteractionSettings));
            this.tripleTapZoomOutSupport.setChecked(BitFlags.hasBit8(uiInteractionSettings));
            this.zoomButtons.setChecked(BitFlags.hasBit16(uiInteractionSettings));
            int renderType = AppSettings.getInstance().getRenderType();

            // Only types 1 and 2 are accepted; type 1 locks all five options and type 2 makes them
            // editable.
            switch (renderType) {
                case 0:
                throw new IllegalStateException("Original type no longer supported: [" + renderType + "]");   // should never happen, the types have changed
                case 1:
                    this.flingSupport.setEnabled(false);
                    this.pinchZoomSupport.setEnabled(false);
                    this.doubleTapZoomInSupport.setEnabled(false);
                    this.tripleTapZoomOutSupport.setEnabled(false);
                    this.zoomButtons.setEnabled(false);
                    break;
                case 2:
                    this.flingSupport.setEnabled(true);
                    this.pinchZoomSupport.setEnabled(true);
                    this.doubleTapZoomInSupport.setEnabled(true);
                    this.tripleTapZoomOutSupport.setEnabled(true);
                    this.zoomButtons.setEnabled(true);
                    break;
                default:
                    throw new IllegalStateException("Unknown type: [" + renderType + "]");
            }

        this.setListenersEnabled(true);
    }

    /**
     * Saves the chosen renderer type, resets the interaction flags when the type does not support
     * them, and redraws the checkboxes from the new state.
     */
    private void setRendererMode(int rendererType) {

        // The type is stored before it is checked, so for 0 or an unknown value it is saved and
        // then the method throws.
        AppSettings.getInstance().setRenderType(this, rendererType);

        switch(rendererType) {
            case 0:
                throw new IllegalStateException("Original type no longer supported: [" + rendererType + "]");
            case 1:
                // Type 1 stores 0, so every option bit is off, and updateCheckboxes then shows all
                // five unchecked and disabled.
                AppSettings.getInstance().setUiInteractionType(this, 0);
                break;
            case 2:
                break;
            default:
                throw new IllegalStateException("Unknown type: [" + rendererType + "]");
        }
        this.updateCheckboxes();
    }

    /**
     * Attached to the spinner only by setListenersEnabled(true), so it fires for user selections
     * and not for the selection made in loadRendererMode.
     */
    private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView view, View view1, int position, long id) {
            // The adapter item at the selected position is expected to be an Integer renderer
            // type; any other item type throws ClassCastException here.
            ActivitySettingsRendererAndUiOptions.this.setRendererMode(
                    (Integer) ActivitySettingsRendererAndUiOptions.this.rendererModeAdapter.getItem(position));
        }
        @Override
        public void onNothingSelected(AdapterView view) {
        }
    };

    // used in checkboxes
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // bit flag of the toggled option
            int interactionId;
            // Identifies the checkbox by reference and picks its bit, the same bits
            // updateCheckboxes reads back.
            if (compoundButton == ActivitySettingsRendererAndUiOptions.this.flingSupport)
                interactionId = 1;
            else if (compoundButton == ActivitySettingsRendererAndUiOptions.this.pinchZoomSupport)
                interactionId = 2;
            else if (compoundButton == ActivitySettingsRendererAndUiOptions.this.doubleTapZoomInSupport)
                interactionId = 4;
            else if (compoundButton == ActivitySettingsRendererAndUiOptions.this.tripleTapZoomOutSupport)
                interactionId = 8;
            else if (compoundButton == ActivitySettingsRendererAndUiOptions.this.zoomButtons) {
                interactionId = 16;
            }
            else {
                // Reached only if this listener is attached to a view other than the five
                // checkboxes.
                throw new IllegalStateException();
            }

            // Reads the current flags from storage rather than from the widgets, changes only the
            // toggled bit through BitFlags.setFlag, and saves the result.
            int newUiInteraction = AppSettings.getInstance().getUiInteractionType();
            newUiInteraction = BitFlags.setFlag(newUiInteraction, interactionId, isChecked);
            AppSettings.getInstance().setUiInteractionType(ActivitySettingsRendererAndUiOptions.this, newUiInteraction);
            // Redraws all boxes from storage so the screen shows what was actually saved.
            ActivitySettingsRendererAndUiOptions.this.updateCheckboxes();
        }
    };

    /**
     * Attaches the shared listeners when enable is true and detaches them all when false; callers
     * always pair a false call with a later true call around code that changes widgets.
     */
    private void setListenersEnabled(boolean enable) {
        // Stays null in the disable branch, so the same five calls below clear each checkbox
        // listener.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = null;
        if (enable) {
            this.rendererModeSpinner.setOnItemSelectedListener(this.itemSelectedListener);
            checkedChangeListener = this.checkedChangeListener;
        } else {
            this.rendererModeSpinner.setOnItemSelectedListener(null);
        }

        this.flingSupport.setOnCheckedChangeListener(checkedChangeListener);
        this.pinchZoomSupport.setOnCheckedChangeListener(checkedChangeListener);
        this.doubleTapZoomInSupport.setOnCheckedChangeListener(checkedChangeListener);
        this.tripleTapZoomOutSupport.setOnCheckedChangeListener(checkedChangeListener);
        this.zoomButtons.setOnCheckedChangeListener(checkedChangeListener);

    }
}
