/*
 * Lets the user pick an app to send a game room invitation through. On first creation it queries
 * the apps that accept plain-text ACTION_SEND intents, sorts them by label and stores them with
 * the game key from the launching intent in a ShareState. On a configuration change, that same
 * ShareState comes back through onRetainNonConfigurationInstance, so the package query is not
 * repeated. setupListView binds the targets to the list. A tap builds an explicit send intent for
 * the chosen app, carrying the host or guest share message, then finishes.
 */
package com.obsabex.landrule;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.map.GameRoomText;
import app.map.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ActivityShareGameLink extends ActivityBase
{	
	/**
	 * We take this as an (required) extra.
	 * String extra.
	 */
	public static final String INTENT_EXTRA_GAMEROOM_KEY = "com.obsabex.landrule.ActivityShareGameLink.INTENT_EXTRA_GAMEROOM_KEY";

	/**
	 * Optional boolean extra valid with INTENT_EXTRA_GAMEROOM_KEY. If set, we are the host of the
	 * given game room key. This will affect what direct link (host or guest specific) we
	 * embed into the shared link.
	 * 
	 * Boolean extra.
	 */
	public static final String INTENT_EXTRA_GAMEROOM_IS_HOST = "com.obsabex.landrule.ActivityShareGameLink.INTENT_EXTRA_GAMEROOM_IS_HOST";

	/**
	 * Holds the share targets and the game key. onCreate creates it fresh or takes the retained
	 * instance, and it must be set before setupListView reads it.
	 */
	private ShareState shareState;
	
	/**
	 * Built in setupListView. startShareActivity reads entries back from it by list position, so
	 * it stays null if onCreate finishes early because the key is missing.
	 */
	private ShareAppAdapter shareAdapter;
	
	/**
	 * A share target: either a resolved activity or a label with an icon resource.
	 */
	private static class AppEntry {
		
		public AppEntry(ResolveInfo resolveInfo, String label, int iconResId) {
			super();
			this.resolveInfo = resolveInfo;
			this.label = label;
			this.iconResId = iconResId;
		}

		private ResolveInfo resolveInfo;

		private String label;

		private int iconResId;
		
		public ResolveInfo getResolveInfo() {
			return resolveInfo;
		}
		
		public int getIconResId() {
			return iconResId;
		}
	
		public String getLabel() {
			return label;
		}
	}
	
	/**
	 * This state is thrown around in our configuration changes... make sure nothing thats in here is too big.
	 */
	private static class ShareState {
		
		public ShareState() {
			targets = new ArrayList<AppEntry>();
		}
		
		private List<AppEntry> targets;
		
		private String gameKey;
		
		public List<AppEntry> getTargets() {
			return targets;
		}
		
		public void setGameKey( String gameKey ) {
			this.gameKey = gameKey;
		}
		
		public void setTargets(List<AppEntry> targets) {
			this.targets = targets;
		}
		
		public String getGameKey() {
			return gameKey;
		}
	}
	
	/**
	 * Helper function to start the share activity.
	 * 
	 * @post assumes finish()ing the current activity.
	 */
	private void startShareActivity( int which ) {

		// Looks up the tapped entry by list position. Only entries with a ResolveInfo start a
		// share; other entries are ignored and the activity stays open.
		final AppEntry ae = shareAdapter.getItem(which);
		
		if ( null != ae.getResolveInfo() ) {
			ActivityInfo ai = ae.resolveInfo.activityInfo;
			// The ComponentName targets exactly the chosen activity, so the system shows no
			// chooser of its own.
			ComponentName comp = new ComponentName(ai.applicationInfo.packageName, ai.name);
			String subj = getString( R.string.activity_share_game_link_share_title );
			// The host flag defaults to false, so a launch without INTENT_EXTRA_GAMEROOM_IS_HOST
			// produces the guest form of the message.
			String text = GameRoomText.getShareMessage(this, shareState.getGameKey(), getIntent().getBooleanExtra( INTENT_EXTRA_GAMEROOM_IS_HOST, false ));
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
			shareIntent.setComponent(comp);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.activity_share_game_link_share_dialog_title));
			startActivity(shareIntent);
			// Finishing after the hand-off means that returning from the other app skips past this
			// screen.
			finish();
		}
	}
	
	private void setupListView() {
		shareAdapter = new ShareAppAdapter(this, getPackageManager(), shareState.getTargets( ));
		
		final ListView lv = (ListView) findViewById( R.id.listview );
		lv.setAdapter(shareAdapter);
		// The click position is used directly as the adapter index, because the list has no header
		// rows.
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startShareActivity(position);
			}
		});
	}

    /**
     * Recycles rows: it inflates list_item_share_app only when no convertView is offered, then
     * rebinds the icon and text on every getView call.
     */
    private class ShareAppAdapter extends ArrayAdapter<AppEntry> {
        
        public ShareAppAdapter(Context context, PackageManager pm, List<AppEntry> objects) {
            super(context, R.layout.list_item_share_app, objects);
        }
        
        private View createItemView(ViewGroup parent) {
        	View v = getLayoutInflater().inflate(R.layout.list_item_share_app, parent, false);
        	
            return v;
        }
        
        private void bindItemView(int position, View view) {
            AppEntry r = getItem(position);
            ImageView iconview = (ImageView)view.findViewById(R.id.icon);
            TextView textview = (TextView)view.findViewById(R.id.text);
            
            final CharSequence txt;
            if (r.getResolveInfo() != null) {
                final PackageManager pm = getPackageManager();
                iconview.setImageDrawable(r.getResolveInfo().loadIcon(pm));
                txt = r.getResolveInfo().loadLabel(pm);
            } else {
                iconview.setImageResource(r.getIconResId());
                txt = r.getLabel();
            }
            textview.setText(txt);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            
            if (convertView == null) {
                view = createItemView(parent);
            } else {
                view = convertView;
            }
            
            bindItemView(position, view);
            
            return view;
        }
    } 
	
	private List<AppEntry> buildShareTargets( ) {
		
		List<ResolveInfo> activities;
		{
			// An implicit text/plain ACTION_SEND with CATEGORY_DEFAULT matches the activities that
			// can receive the intent built in startShareActivity.
			Intent baseIntent = new Intent(Intent.ACTION_SEND, null);
			baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			baseIntent.setType( "text/plain" );
			activities = getPackageManager().queryIntentActivities(baseIntent, 0);
		}
		
        // The TreeMap orders entries by label in String natural order, which is case-sensitive.
        // Activities that share a label collapse into one entry: for two apps both labelled the
        // same, the one later in the query result replaces the earlier.
        Map<String, ResolveInfo> sortmap = new TreeMap<String, ResolveInfo>();
        
		for(ResolveInfo ri : activities) {
			sortmap.put( ri.loadLabel(getPackageManager()).toString(), ri );
		}
		
		List<AppEntry> entries = new ArrayList<AppEntry>( );
		
		for (Map.Entry<String,ResolveInfo> ri : sortmap.entrySet()) {
			AppEntry e = new AppEntry( ri.getValue(), null, -1 );
			entries.add(e);
        }
		
		return entries;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_game_link);
		
		// fetch older versions lists if they exist
		final Object saved = getLastNonConfigurationInstance( );
		// The instanceof check alone would also reject null.
		if ( null != saved && saved instanceof ShareState ) {
			shareState = (ShareState)saved;
		} else {
			// build first batch of data to display and validate that special game key extra is in the intent
			shareState = new ShareState( );
			shareState.setTargets(buildShareTargets());
			shareState.setGameKey(getIntent().getStringExtra( INTENT_EXTRA_GAMEROOM_KEY ));
			// An absent or empty key ends the activity before setupListView runs, so no list is
			// shown and shareAdapter stays null.
			if ( TextUtils.isEmpty(shareState.getGameKey())) {
				Logger.error( "ActivityShareGameLink", "Error starting share activity, missing game key.", null );
				finish();
				return;
			}
		}
		
		setupListView();
	}
	
	@Override
	  public Object onRetainNonConfigurationInstance() {
	    // Whatever is returned here comes back from getLastNonConfigurationInstance in the next
	    // onCreate after a configuration change.
	    return shareState;
	  }

}
