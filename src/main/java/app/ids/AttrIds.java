/*
 * Holds 34 int arrays and 165 int values, all public static final and set once by the static block
 * when the class is first initialized; no method here reads or changes them. The ints are assigned
 * in that block and not at their declarations, so they are not compile-time constants: other
 * classes read their current values at run time and do not copy them in when compiled. The array
 * references cannot be reassigned, but any code can still overwrite their elements, and every
 * reader then sees the change. The class declares no instance members, and being abstract it
 * cannot itself be instantiated.
 */
package app.ids;

/**
 * Attribute id arrays and the indices into them.
 */
public abstract class AttrIds {

    /**
     * None of these declarations assigns a value; each of the 34 array fields gets its value in
     * the static block below, so code that reads one before class initialization finishes would
     * see null.
     */
    public final static int[] intArray01;
    public final static int[] intArray02;
    public final static int[] intArray03;
    public final static int[] intArray04;
    public final static int[] intArray05;
    public final static int[] intArray06;
    public final static int[] intArray07;
    public final static int[] intArray08;
    public final static int[] intArray09;
    public final static int[] intArray10;
    public final static int[] intArray11;
    public final static int[] intArray12;
    public final static int[] intArray13;
    public final static int[] intArray14;
    public final static int[] intArray15;
    public final static int[] intArray16;
    public final static int[] intArray17;
    public final static int[] intArray18;
    public final static int[] intArray19;
    public final static int[] intArray20;
    public final static int[] intArray21;
    public final static int[] intArray22;
    public final static int[] intArray23;
    public final static int[] intArray24;
    public final static int[] intArray25;
    public final static int[] intArray26;
    public final static int[] intArray27;
    public final static int[] intArray28;
    public final static int[] intArray29;
    public final static int[] intArray30;
    public final static int[] intArray31;
    public final static int[] intArray32;
    public final static int[] intArray33;
    public final static int[] intArray34;

    /**
     * The static block gives these 165 fields values from 0 to 29, except intConst120, which gets
     * 117; many fields share a value, so a value alone does not identify its field.
     */
    public final static int intConst001;
    public final static int intConst002;
    public final static int intConst003;
    public final static int intConst004;
    public final static int intConst005;
    public final static int intConst006;
    public final static int intConst007;
    public final static int intConst008;
    public final static int intConst009;
    public final static int intConst010;
    public final static int intConst011;
    public final static int intConst012;
    public final static int intConst013;
    public final static int intConst014;
    public final static int intConst015;
    public final static int intConst016;
    public final static int intConst017;
    public final static int intConst018;
    public final static int intConst019;
    public final static int intConst020;
    public final static int intConst021;
    public final static int intConst022;
    public final static int intConst023;
    public final static int intConst024;
    public final static int intConst025;
    public final static int intConst026;
    public final static int intConst027;
    public final static int intConst028;
    public final static int intConst029;
    public final static int intConst030;
    public final static int intConst031;
    public final static int intConst032;
    public final static int intConst033;
    public final static int intConst034;
    public final static int intConst035;
    public final static int intConst036;
    public final static int intConst037;
    public final static int intConst038;
    public final static int intConst039;
    public final static int intConst040;
    public final static int intConst041;
    public final static int intConst042;
    public final static int intConst043;
    public final static int intConst044;
    public final static int intConst045;
    public final static int intConst046;
    public final static int intConst047;
    public final static int intConst048;
    public final static int intConst049;
    public final static int intConst050;
    public final static int intConst051;
    public final static int intConst052;
    public final static int intConst053;
    public final static int intConst054;
    public final static int intConst055;
    public final static int intConst056;
    public final static int intConst057;
    public final static int intConst058;
    public final static int intConst059;
    public final static int intConst060;
    public final static int intConst061;
    public final static int intConst062;
    public final static int intConst063;
    public final static int intConst064;
    public final static int intConst065;
    public final static int intConst066;
    public final static int intConst067;
    public final static int intConst068;
    public final static int intConst069;
    public final static int intConst070;
    public final static int intConst071;
    public final static int intConst072;
    public final static int intConst073;
    public final static int intConst074;
    public final static int intConst075;
    public final static int intConst076;
    public final static int intConst077;
    public final static int intConst078;
    public final static int intConst079;
    public final static int intConst080;
    public final static int intConst081;
    public final static int intConst082;
    public final static int intConst083;
    public final static int intConst084;
    public final static int intConst085;
    public final static int intConst086;
    public final static int intConst087;
    public final static int intConst088;
    public final static int intConst089;
    public final static int intConst090;
    public final static int intConst091;
    public final static int intConst092;
    public final static int intConst093;
    public final static int intConst094;
    public final static int intConst095;
    public final static int intConst096;
    public final static int intConst097;
    public final static int intConst098;
    public final static int intConst099;
    public final static int intConst100;
    public final static int intConst101;
    public final static int intConst102;
    public final static int intConst103;
    public final static int intConst104;
    public final static int intConst105;
    public final static int intConst106;
    public final static int intConst107;
    public final static int intConst108;
    public final static int intConst109;
    public final static int intConst110;
    public final static int intConst111;
    public final static int intConst112;
    public final static int intConst113;
    public final static int intConst114;
    public final static int intConst115;
    public final static int intConst116;
    public final static int intConst117;
    public final static int intConst118;
    public final static int intConst119;
    public final static int intConst120;
    public final static int intConst121;
    public final static int intConst122;
    public final static int intConst123;
    public final static int intConst124;
    public final static int intConst125;
    public final static int intConst126;
    public final static int intConst127;
    public final static int intConst128;
    public final static int intConst129;
    public final static int intConst130;
    public final static int intConst131;
    public final static int intConst132;
    public final static int intConst133;
    public final static int intConst134;
    public final static int intConst135;
    public final static int intConst136;
    public final static int intConst137;
    public final static int intConst138;
    public final static int intConst139;
    public final static int intConst140;
    public final static int intConst141;
    public final static int intConst142;
    public final static int intConst143;
    public final static int intConst144;
    public final static int intConst145;
    public final static int intConst146;
    public final static int intConst147;
    public final static int intConst148;
    public final static int intConst149;
    public final static int intConst150;
    public final static int intConst151;
    public final static int intConst152;
    public final static int intConst153;
    public final static int intConst154;
    public final static int intConst155;
    public final static int intConst156;
    public final static int intConst157;
    public final static int intConst158;
    public final static int intConst159;
    public final static int intConst160;
    public final static int intConst161;
    public final static int intConst162;
    public final static int intConst163;
    public final static int intConst164;
    public final static int intConst165;

    static {
        // The int fields are assigned before the arrays, but no assignment reads another field, so
        // the order has no effect; each blank final must be assigned exactly once in this block,
        // or compilation fails.
        intConst001 = 4;
        intConst002 = 4;
        // From here to intConst025 the values 22 through 29 each occur once, in increasing order,
        // with smaller values between them.
        intConst003 = 22;
        intConst004 = 5;
        intConst005 = 5;
        intConst006 = 0;
        intConst007 = 23;
        intConst008 = 6;
        intConst009 = 1;
        intConst010 = 24;
        intConst011 = 7;
        intConst012 = 2;
        intConst013 = 25;
        intConst014 = 8;
        intConst015 = 3;
        intConst016 = 26;
        intConst017 = 4;
        intConst018 = 27;
        intConst019 = 1;
        intConst020 = 5;
        intConst021 = 28;
        intConst022 = 2;
        intConst023 = 0;
        intConst024 = 6;
        intConst025 = 29;
        intConst026 = 3;
        intConst027 = 1;
        intConst028 = 7;
        intConst029 = 8;
        intConst030 = 0;
        // From intConst031 to intConst057 the values 9 through 16 rise one at a time, landing on
        // every third or fourth field.
        intConst031 = 9;
        intConst032 = 0;
        intConst033 = 0;
        intConst034 = 1;
        intConst035 = 10;
        intConst036 = 1;
        intConst037 = 1;
        intConst038 = 2;
        intConst039 = 11;
        intConst040 = 2;
        intConst041 = 2;
        intConst042 = 3;
        intConst043 = 12;
        intConst044 = 3;
        intConst045 = 4;
        intConst046 = 13;
        intConst047 = 0;
        intConst048 = 4;
        intConst049 = 5;
        intConst050 = 14;
        intConst051 = 1;
        intConst052 = 5;
        intConst053 = 15;
        intConst054 = 2;
        intConst055 = 6;
        intConst056 = 0;
        intConst057 = 16;
        intConst058 = 1;
        intConst059 = 1;
        intConst060 = 2;
        intConst061 = 2;
        intConst062 = 3;
        intConst063 = 3;
        intConst064 = 4;
        intConst065 = 0;
        intConst066 = 4;
        intConst067 = 5;
        intConst068 = 1;
        intConst069 = 5;
        intConst070 = 6;
        intConst071 = 2;
        intConst072 = 6;
        intConst073 = 7;
        intConst074 = 10;
        intConst075 = 7;
        intConst076 = 8;
        intConst077 = 11;
        intConst078 = 8;
        intConst079 = 9;
        intConst080 = 12;
        intConst081 = 0;
        intConst082 = 9;
        intConst083 = 10;
        intConst084 = 13;
        intConst085 = 1;
        intConst086 = 10;
        intConst087 = 11;
        intConst088 = 14;
        intConst089 = 2;
        intConst090 = 11;
        intConst091 = 12;
        intConst092 = 15;
        intConst093 = 3;
        intConst094 = 12;
        intConst095 = 13;
        intConst096 = 7;
        intConst097 = 13;
        intConst098 = 14;
        intConst099 = 0;
        intConst100 = 9;
        intConst101 = 14;
        intConst102 = 15;
        intConst103 = 2;
        intConst104 = 10;
        intConst105 = 15;
        intConst106 = 16;
        intConst107 = 3;
        intConst108 = 13;
        intConst109 = 18;
        intConst110 = 17;
        intConst111 = 4;
        intConst112 = 15;
        intConst113 = 19;
        intConst114 = 18;
        intConst115 = 5;
        intConst116 = 17;
        intConst117 = 19;
        intConst118 = 6;
        intConst119 = 20;
        // 117 is the only value above 29; of the arrays here, only intArray13 (indices 0 to 126)
        // is long enough to be indexed by it.
        intConst120 = 117;
        intConst121 = 20;
        intConst122 = 7;
        intConst123 = 22;
        intConst124 = 21;
        intConst125 = 8;
        intConst126 = 25;
        intConst127 = 0;
        intConst128 = 22;
        // From intConst129 to intConst165 the values 9 through 21 appear once each, in increasing
        // order, between smaller values.
        intConst129 = 9;
        intConst130 = 26;
        intConst131 = 10;
        intConst132 = 27;
        intConst133 = 1;
        intConst134 = 11;
        intConst135 = 28;
        intConst136 = 0;
        intConst137 = 5;
        intConst138 = 12;
        intConst139 = 1;
        intConst140 = 7;
        intConst141 = 13;
        intConst142 = 0;
        intConst143 = 2;
        intConst144 = 8;
        intConst145 = 14;
        intConst146 = 3;
        intConst147 = 15;
        intConst148 = 0;
        intConst149 = 0;
        intConst150 = 16;
        intConst151 = 2;
        intConst152 = 17;
        intConst153 = 0;
        intConst154 = 18;
        intConst155 = 0;
        intConst156 = 1;
        intConst157 = 19;
        intConst158 = 2;
        intConst159 = 2;
        intConst160 = 0;
        intConst161 = 20;
        intConst162 = 3;
        intConst163 = 3;
        intConst164 = 1;
        intConst165 = 21;

        // 29 entries, all ten-digit and in ascending order; intArray05 repeats five of them and
        // intArray31 repeats ten, and 2130969271 also appears in intArray28 and intArray31.
        intArray01 = new int[] { 2130968641, 2130968648, 2130968649, 2130968803, 2130968804, 2130968805, 2130968806,
                2130968807, 2130968808, 2130968846, 2130968862, 2130968863, 2130968887, 2130968982, 2130968989, 2130968995,
                2130968996, 2130969000, 2130969013, 2130969032, 2130969143, 2130969223, 2130969271, 2130969279,
                2130969280, 2130969361, 2130969365, 2130969456, 2130969468 };

        // A single entry, the same value that opens intArray19.
        intArray02 = new int[] { 16842931 };

        // A single eight-digit entry that no other array here contains.
        intArray03 = new int[] { 16843071 };

        // Empty, so any element access throws ArrayIndexOutOfBoundsException; readers must check
        // its length, which is 0, before indexing.
        intArray04 = new int[] { };

        // Six ascending entries; all but 2130968764 also appear in intArray01.
        intArray05 = new int[] { 2130968641, 2130968648, 2130968764, 2130968982, 2130969365, 2130969468 };

        // Two ascending ten-digit entries that no other array shares.
        intArray06 = new int[] { 2130968908, 2130969019 };

        // Eight ascending entries: one eight-digit value, which is also the second entry of
        // intArray34, then seven ten-digit values.
        intArray07 = new int[] { 16842994, 2130968700, 2130968701, 2130969131, 2130969132, 2130969219, 2130969324,
                2130969326 };

        // Empty, like intArray04; each new int[] { } creates a distinct object, so intArray04 ==
        // intArray08 is false even though both have length 0.
        intArray08 = new int[] { };

        // Four entries: one eight-digit value followed by three ten-digit ones.
        intArray09 = new int[] { 16843033, 2130969339, 2130969454, 2130969455 };

        // Four entries; the first, 16843074, also appears in intArray29.
        intArray10 = new int[] { 16843074, 2130969450, 2130969451, 2130969452 };

        // Seven entries, all eight-digit and ascending; the first, 16842804, also opens
        // intArray12.
        intArray11 = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };

        // 22 entries: 16842804 followed by 21 ten-digit values; the last four entries of
        // intArray30 repeat four of these.
        intArray12 = new int[] { 16842804, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968871,
                2130968872, 2130968873, 2130968874, 2130968876, 2130968877, 2130968878, 2130968879, 2130968890, 2130968933,
                2130968955, 2130968964, 2130969055, 2130969124, 2130969405, 2130969433 };

        // The largest array, with 127 entries, so valid indices run from 0 to 126: two eight-digit
        // values, the second shared with intArray23, followed by 125 ascending ten-digit ones.
        intArray13 = new int[] { 16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580,
                2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
                2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
                2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
                2130968607, 2130968608, 2130968616, 2130968617, 2130968618, 2130968619, 2130968620, 2130968633,
                2130968672, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968703, 2130968704,
                2130968719, 2130968728, 2130968772, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777,
                2130968778, 2130968785, 2130968786, 2130968793, 2130968818, 2130968859, 2130968860, 2130968861,
                2130968864, 2130968866, 2130968881, 2130968882, 2130968884, 2130968885, 2130968886, 2130968995,
                2130969011, 2130969127, 2130969128, 2130969129, 2130969130, 2130969133, 2130969134, 2130969135,
                2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969249, 2130969250,
                2130969251, 2130969270, 2130969272, 2130969284, 2130969286, 2130969287, 2130969288, 2130969305,
                2130969306, 2130969307, 2130969308, 2130969336, 2130969337, 2130969372, 2130969416, 2130969418,
                2130969419, 2130969420, 2130969422, 2130969423, 2130969424, 2130969425, 2130969428, 2130969429,
                2130969470, 2130969471, 2130969472, 2130969473, 2130969501, 2130969510, 2130969511, 2130969512,
                2130969513, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969519 };

        // A single ten-digit entry that no other array contains.
        intArray14 = new int[] { 2130968621 };

        // Four entries: one eight-digit value, then three consecutive ten-digit values.
        intArray15 = new int[] { 16843016, 2130968716, 2130968717, 2130968718 };

        // Four ascending entries: one eight-digit value, then three ten-digit ones; it shares none
        // of them with intArray15.
        intArray16 = new int[] { 16843015, 2130968698, 2130968705, 2130968706 };

        // Eight entries, all ten-digit and in ascending order.
        intArray17 = new int[] { 2130968630, 2130968631, 2130968655, 2130968771, 2130968875, 2130968970, 2130969335,
                2130969438 };

        // Nine entries: five eight-digit values, then four ten-digit ones; 16842927 also opens
        // intArray31, and 2130968863 also appears in intArray01.
        intArray18 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968863, 2130968865,
                2130969184, 2130969320 };

        // Four eight-digit entries, beginning with the sole entry of intArray02.
        intArray19 = new int[] { 16842931, 16842996, 16842997, 16843137 };

        // Two eight-digit entries.
        intArray20 = new int[] { 16843436, 16843437 };

        // Six eight-digit entries; all but the last, 16843232, also appear in intArray22.
        intArray21 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };

        // 23 entries: 13 eight-digit values followed by 10 ten-digit ones, all ascending.
        intArray22 = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
                16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968623,
                2130968802, 2130969006, 2130969007, 2130969230, 2130969318, 2130969475 };

        // Nine entries: seven eight-digit values, the first equal to the second entry of
        // intArray13, then two ten-digit ones.
        intArray23 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
                2130969276, 2130969359 };

        // Three entries; 16843126 also appears in intArray28.
        intArray24 = new int[] { 16843126, 16843465, 2130969239 };

        // A single ten-digit entry.
        intArray25 = new int[] { 2130969347 };

        // Two ten-digit entries.
        intArray26 = new int[] { 2130969241, 2130969247 };

        // 17 entries: four eight-digit values, then 13 ten-digit ones; 16842970 also opens
        // intArray32.
        intArray27 = new int[] { 16842970, 16843039, 16843296, 16843364, 2130968757, 2130968794, 2130968854,
                2130968972, 2130969008, 2130969056, 2130969281, 2130969282, 2130969303, 2130969304, 2130969360,
                2130969369, 2130969503 };

        // Five entries; the last, 2130969271, is also in intArray01 and intArray31, and 16843126
        // is shared with intArray24.
        intArray28 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969271 };

        // 14 entries: three eight-digit values, then 11 ten-digit ones; 16843074 is shared with
        // intArray10.
        intArray29 = new int[] { 16843044, 16843045, 16843074, 2130969323, 2130969338, 2130969370, 2130969371,
                2130969373, 2130969444, 2130969445, 2130969446, 2130969479, 2130969486, 2130969487 };

        // 16 entries: 12 eight-digit values, then four ten-digit ones that also appear in
        // intArray12.
        intArray30 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
                16843107, 16843108, 16843692, 16844165, 2130968955, 2130968964, 2130969405, 2130969433 };

        // 30 entries, making it the second-largest array: two eight-digit values, then 28
        // ten-digit ones, ten of which also appear in intArray01.
        intArray31 = new int[] { 16842927, 16843072, 2130968699, 2130968765, 2130968766, 2130968803, 2130968804,
                2130968805, 2130968806, 2130968807, 2130968808, 2130969143, 2130969144, 2130969177, 2130969185,
                2130969220, 2130969221, 2130969271, 2130969361, 2130969363, 2130969364, 2130969456, 2130969460,
                2130969461, 2130969462, 2130969463, 2130969464, 2130969465, 2130969466, 2130969467 };

        // Five entries: two eight-digit values, then three ten-digit ones.
        intArray32 = new int[] { 16842752, 16842970, 2130969243, 2130969246, 2130969436 };

        // Three entries: one eight-digit value, then two consecutive ten-digit ones.
        intArray33 = new int[] { 16842964, 2130968650, 2130968651 };

        // Three eight-digit entries; 16842960 also appears in intArray21 and intArray22, and
        // 16842994 also appears in intArray07.
        intArray34 = new int[] { 16842960, 16842994, 16842995 };

    }

}
