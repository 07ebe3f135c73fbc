/*
 * Static helpers for random integers, integer min, max and abs, and inclusive rectangle overlap
 * tests. A shared Random backs randomInRange, which leans on abs to fold negative remainders into
 * range. overlaps and intersects apply the same edge test, one to loose coordinates and one to
 * Rect fields, and intersects also rejects null. A 91-entry short table is filled once when the
 * class loads.
 */
package unnamed;

import java.util.Random;

public final class Util {
    /**
     * One generator shared by every caller of randomInRange.
     */
    private static final Random random = new Random();
    private static short[] curveTable;
    
    static {
        // Indexes run 0 to 90; values never fall from one index to the next, going from 0 at index
        // 0 to 256 at index 90, and nothing here changes them after this block.
        Util.curveTable = new short[91];
        Util.curveTable[0] = 0;        Util.curveTable[1] = 4;
        Util.curveTable[2] = 8;        Util.curveTable[3] = 13;
        Util.curveTable[4] = 17;        Util.curveTable[5] = 22;
        Util.curveTable[6] = 26;        Util.curveTable[7] = 31;
        Util.curveTable[8] = 35;        Util.curveTable[9] = 40;
        Util.curveTable[10] = 44;        Util.curveTable[11] = 48;
        Util.curveTable[12] = 53;        Util.curveTable[13] = 57;
        Util.curveTable[14] = 61;        Util.curveTable[15] = 66;
        Util.curveTable[16] = 70;        Util.curveTable[17] = 74;
        Util.curveTable[18] = 79;        Util.curveTable[19] = 83;
        Util.curveTable[20] = 87;        Util.curveTable[21] = 91;
        Util.curveTable[22] = 95;        Util.curveTable[23] = 100;
        Util.curveTable[24] = 104;        Util.curveTable[25] = 108;
        Util.curveTable[26] = 112;        Util.curveTable[27] = 116;
        Util.curveTable[28] = 120;        Util.curveTable[29] = 124;
        Util.curveTable[30] = 127;        Util.curveTable[31] = 131;
        Util.curveTable[32] = 135;        Util.curveTable[33] = 139;
        Util.curveTable[34] = 143;        Util.curveTable[35] = 146;
        Util.curveTable[36] = 150;        Util.curveTable[37] = 154;
        Util.curveTable[38] = 157;        Util.curveTable[39] = 161;
        Util.curveTable[40] = 164;        Util.curveTable[41] = 167;
        Util.curveTable[42] = 171;        Util.curveTable[43] = 174;
        Util.curveTable[44] = 177;        Util.curveTable[45] = 181;
        Util.curveTable[46] = 184;        Util.curveTable[47] = 187;
        Util.curveTable[48] = 190;        Util.curveTable[49] = 193;
        Util.curveTable[50] = 196;        Util.curveTable[51] = 198;
        Util.curveTable[52] = 201;        Util.curveTable[53] = 204;
        Util.curveTable[54] = 207;        Util.curveTable[55] = 209;
        Util.curveTable[56] = 212;        Util.curveTable[57] = 214;
        Util.curveTable[58] = 217;        Util.curveTable[59] = 219;
        Util.curveTable[60] = 221;        Util.curveTable[61] = 223;
        Util.curveTable[62] = 226;        Util.curveTable[63] = 228;
        Util.curveTable[64] = 230;        Util.curveTable[65] = 232;
        Util.curveTable[66] = 233;        Util.curveTable[67] = 235;
        Util.curveTable[68] = 237;        Util.curveTable[69] = 238;
        Util.curveTable[70] = 240;        Util.curveTable[71] = 242;
        Util.curveTable[72] = 243;        Util.curveTable[73] = 244;
        Util.curveTable[74] = 246;        Util.curveTable[75] = 247;
        Util.curveTable[76] = 248;        Util.curveTable[77] = 249;
        Util.curveTable[78] = 250;        Util.curveTable[79] = 251;
        Util.curveTable[80] = 252;        Util.curveTable[81] = 252;
        Util.curveTable[82] = 253;        Util.curveTable[83] = 254;
        Util.curveTable[84] = 254;        Util.curveTable[85] = 255;
        Util.curveTable[86] = 255;        Util.curveTable[87] = 255;
        Util.curveTable[88] = 255;        Util.curveTable[89] = 255;
        Util.curveTable[90] = 256;
    }
    
    public static final int randomInRange(final int min, final int max) {
        // An empty or reversed range returns min, so randomInRange(5, 5) gives 5 and
        // randomInRange(9, 2) gives 9.
        if (max <= min) {
            return min;
        }
        // Both ends are inclusive: for min 3 and max 7 the modulus is 5, nextInt() % 5 lies in
        // -4..4, abs maps it to 0..4, and adding 3 gives 3..7.
        return abs(random.nextInt() % (max - min + 1)) + min;
    }
    
    public static final int max(final int first, final int second) {
        // On a tie second is returned, which is the same value.
        if (first > second) {
            return first;
        }
        return second;
    }
    
    public static final int min(final int first, final int second) {
        // On a tie first is returned.
        if (first > second) {
            return second;
        }
        return first;
    }
    
    public static final int abs(final int n) {
        // Zero is returned unchanged by this branch.
        if (n >= 0) {
            return n;
        }
        return -n;
    }
    
    public static final boolean overlaps(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        // Edges are inclusive, so rectangles that only touch count: x1 0 with width1 10 against x2
        // 10 gives 10 >= 10 on the x axis.
        return x1 + width1 >= x2 && x1 <= x2 + width2 && y1 + height1 >= y2 && y1 <= y2 + height2;
    }
    
    public static final boolean intersects(final Rect rect, final Rect rect2) {
        // Either argument null gives false before any field is read; otherwise this is the same
        // inclusive test as overlaps, on the x, y, width and height of each Rect.
        return rect != null && rect2 != null && rect.x + rect.width >= rect2.x && rect.x <= rect2.x + rect2.width && rect.y + rect.height >= rect2.y && rect.y <= rect2.y + rect2.height;
    }

}
