/*
 * Keeps a fixed palette of player colors with matching display names and works out which colors
 * are still free, given the ones already taken. Colors are matched by exact int value, and the
 * results keep the palette's order.
 */
package com.obsabex.landrule.util;

import java.util.ArrayList;
import java.util.List;

public class UserColors
{
	// Player colors; COLORNAMES holds the name at the same index.
    public static final int[]    COLORS     = new int[] {
            -1356689,
            -35528,
            -10053172,
            -9323400,
            -2993,
            -5341767,
            -2184568,
            -1,
            -21812,
            -8921625,
            -23436,
            -5051299,
            -1644806,
            -6513638,
            -10496,
            -3965314,
            -4400750,
            -2302756,
            -1192026,
            -15288393,
    };

    /**
     * Must keep the same length and order as COLORS, because findNameByValue and
     * getUnusedColorsNames read both arrays with one index.
     */
    public static final String[] COLORNAMES =
            {
                    "Red",
                    "Orange",
                    "Blue",
                    "Green",
                    "Yellow",
                    "Purple",
                    "Brown",
                    "White",
                    "Pink",
                    "Turquoise",
                    "Tangerine",
                    "Lime",
                    "Lavendar",
                    "Olive",
                    "Gold",
                    "Crimson",
                    "Mint",
                    "Grey",
                    "Tan",
                    "Teal",
            };

    /**
     * Returns the first palette entry, in array order, that is absent from usedcolors, or 0 once
     * every entry is taken; an empty list gives COLORS[0].
     */
    public static int pickUnusedColor( List<Integer> usedcolors )
    {
        int color;

        boolean colorused;
        for( int i = 0; i < COLORS.length; i ++ )
        {
            color = COLORS[i];
            colorused = false;
            for( int j = 0; j < usedcolors.size(); j ++ )
            {
                // The Integer from the list is unboxed, so values compare numerically rather than
                // by object identity.
                if( color == usedcolors.get( j ))
                {
                    colorused = true;
                    break;
                }
            }
            if( !colorused )
            {
                return color;
            }
        }

        return 0;
    }

    public static String findNameByValue( int color )
    {
        int     index    = -1;
        for( int i = 0; i < COLORS.length; i ++ )
        {
            if( color == COLORS[i] )
            {
                index = i;
                break;
            }
        }

        // A value outside the palette yields null.
        return( index == -1 ) ? null : COLORNAMES[index];
    }

    public static final List<Integer> getUnusedColors( List<Integer> usedColors )
    {
        List<Integer> unused = new ArrayList<Integer>();

        for( int i = 0; i < UserColors.COLORS.length; i ++ )
        {
            // contains boxes the int and compares it with equals, so only exact values count as
            // used.
            if( !usedColors.contains( UserColors.COLORS[i] ))
            {
                unused.add( UserColors.COLORS[i] );
            }
        }

        return unused;
    }

    /**
     * Names come out in palette order, e.g. if only COLORS[0] is used, the list begins with
     * COLORNAMES[1].
     */
    public static final List<String> getUnusedColorsNames( List<Integer> usedColors )
    {
        List<String> unused = new ArrayList<String>();

        for( int i = 0; i < UserColors.COLORS.length; i ++ )
        {
            if( !usedColors.contains( UserColors.COLORS[i] ))
            {
                unused.add( UserColors.COLORNAMES[i] );
            }
        }

        return unused;
    }


}
