/*
 * Produces numeric codes for a meter from JSON requests, each code being an encrypt result
 * zero-padded to eight digits. writeGasCard encodes a purchase as times*1000+gasAmount keyed by
 * the card number. writeNewCard builds opening, setting or unlock codes depending on cardStatus.
 * encrypt builds on secretKey, ftnEncrypt and movs3, which all work digit by digit in base 8, and
 * the class keeps no state besides its logger. Replies carry reCode 0000 on success and 9999 on
 * failure.
 */
package pay;

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ShuMaMeter {
    // 记录日志
    static Logger log = Logger.getLogger(ShuMaMeter.class);

    /**
     * 测试端口连接
     */
    public String Test() {
        return "ShuMa";
    }

    /**
     * 验证表卡
     */
    public int checkGasCard(short com, int baud) {
        return -1;
    }

    /**
     * 格式化表卡
     */
    public int formatGasCard(short com, int baud, String kmm, String kh, String dqdm) {
        return -1;
    }

    /**
     * Sample run: cardStatus 1 matches none of writeNewCard's branches, so the printed object has
     * empty reCode and unlock.
     */
    public static void main(String[] args) {
        String json = "{\"cardId\":\"130563\",\"gasAmount\":\"44\",\"times\":\"30\",\"cardStatus\":\"1\"}";

        JSONObject jsonObject = new JSONObject(json);
        System.out.println(new ShuMaMeter().writeNewCard(jsonObject));
    }

    /**
     * 售气，生成购气码
     */
    public JSONObject writeGasCard(JSONObject json) {
        JSONObject ret = new JSONObject();
        String kh = String.valueOf(json.get("cardId"));
        // gasAmount and times are parsed outside the try, so a missing or non-numeric value throws
        // to the caller instead of giving 9999.
        int ql = Integer.parseInt(String.valueOf(json.get("gasAmount")));

        int cs = Integer.parseInt(String.valueOf(json.get("times")));
        try {
            log.info("sell gas start:--kh--" + kh + "--ql--" + ql + "--cs--" + cs);
            // For times 30 and gasAmount 44 the encoded value is 30044; padLeft leaves results
            // longer than eight digits as they are.
            String res = padLeft(encrypt(Integer.parseInt(kh), cs * 1000 + ql) + "", 8, '0');
            if (res != null) {
                ret.put("reCode", "0000");
                ret.put("payCode", res);
            } else {
                ret.put("reCode", "9999");
            }
        } catch (Exception e) {
            log.info("sell gas exception is:" + e.getMessage(), e);
            ret.put("reCode", "9999");
        }
        return ret;
    }

    /**
     * 写新卡
     */
    public JSONObject writeNewCard(JSONObject json) {
        JSONObject ret = new JSONObject();
        // cardStatus, gasAmount and times are parsed before the try, so bad values throw; a status
        // other than 0, 2 or 3 leaves reCode and unlock empty.
        int kzt = Integer.parseInt(String.valueOf(json.get("cardStatus")));
        int ql = Integer.parseInt(String.valueOf(json.get("gasAmount")));
        int cs = Integer.parseInt(String.valueOf(json.get("times")));
        String kh = String.valueOf(json.get("cardId"));
        String unlock = "";
        String reCode = "";
        try {
            //根据卡状态生成对应的码
            log.info("生成设置码开始： kh is:" + kh);
            if (kzt == 0) {//开户
                // Only the last six characters of the card id are encoded, keyed with 525252; an
                // id shorter than six characters throws and is reported as 9999.
                String kh1 = kh.substring(kh.length() - 6);
                String res = padLeft(encrypt(525252, Integer.parseInt(kh1)) + "", 8, '0');

                if (res == null) {
                    reCode="9999";
                } else {
                    reCode="0000";
                    unlock = res;
                }
            } else if (kzt == 2) {//设置
                String result1 = padLeft(encrypt(Integer.parseInt(kh), 0) + "", 8, '0');
                String result2 = padLeft(encrypt(Integer.parseInt(kh), cs * 1000 + ql) + "", 8, '0');
                String result3 = padLeft(encrypt(525252, Integer.parseInt(kh)) + "", 8, '0');
                // The codes are joined as clear|set|remaining-gas, which differs from the order in
                // which they are computed.
                unlock = result1 + "|" + result3 + "|" + result2;
                reCode = "0000";
                log.info("清零码：" + result1 + "---设置码：" + result3 + "---剩余气量码:" + result2);
            } else if (kzt == 3) {//解锁
                log.info("生成解锁码开始：");
                int mc = Integer.parseInt(kh);
                String codes = "";
                // Builds cs codes, each encoding (i+1)*1000 plus the card number's last three
                // digits; looping backwards and prepending leaves them ascending. Card 130563 with
                // cs 2 gives code(1563)|code(2563)| before the trailing bar is trimmed, and cs of
                // zero or less gives an empty string.
                for (int i = cs - 1; i >= 0; i--) {
                    codes = padLeft(encrypt(mc, 1000 * (i + 1) + mc % 1000) + "", 8, '0') + "|" + codes;
                }
                String opencodes = trimEnd(codes, "|");
                log.info("解锁码：" + opencodes);
                if(opencodes == null ) {
                    reCode = "9999";
                } else {
                    reCode = "0000";
                    unlock = opencodes;
                }
            }
            ret.put("reCode", reCode);
            ret.put("unlock", unlock);
        } catch (Exception e) {
            log.info("make card end:" + e.getMessage() + "--stack--:" + Arrays.toString(e.getStackTrace()));
            ret.put("reCode", "9999");
        }
        return ret;
    }

    public String getName() {
        return "ShuMa";
    }

    public int readGasCard(short com, int baud, String kh, int ql, BigDecimal money, short cs) {
        return -1;
    }

    /* 数码加密方法 */
    private static int encrypt(int intMkey, int intOriginal) {
        int[] strA = new int[10];
        int[] strC = new int[10];

        short[] lngB = new short[7];
        short[] lngE = new short[7];
        short[] lngM = new short[7];
        short[] strD = new short[12];

        int intRet;

        try {
            lngB[0] = (short) (intMkey / 4096);
            lngE[0] = (short) (intMkey % 4096);
            int ii;

            lngM[0] = 0;
            for (ii = 1; ii <= 6; ii++) {
                //根据序列密钥产生变量
                lngM[ii] = lngB[ii - 1];
                lngB[ii] = lngE[ii - 1];
                // secretKey reads only the low four octal digits of each argument, so every lngE
                // value lies in 0..4095.
                lngE[ii] = (short) secretKey(lngB[ii - 1], lngE[ii - 1] ^ lngM[ii - 1]);
                strD[2 * ii - 2] = (short) (lngE[ii] % 64);
                strD[2 * ii - 1] = (short) (lngE[ii] / 64);
            }

            // 对原始码加密
            strA[0] = intOriginal / 4096;
            strC[0] = intOriginal % 4096;

            strA[1] = strA[0] ^ (strD[4] * 64 + strD[5]);
            strC[1] = strC[0] ^ (strD[6] * 64 + strD[7]);
            strA[2] = strA[1];
            strC[2] = strC[1] ^ strA[1];

            // Each round swaps the halves and xors the old left half with ftnEncrypt of the right
            // half, using strD[0] to strD[3] in turn.
            for (ii = 3; ii <= 6; ii++) {
                strA[ii] = strC[ii - 1];
                strC[ii] = strA[ii - 1] ^ ftnEncrypt(strC[ii - 1], strD[ii - 3]);
            }
            strC[7] = strC[6];
            strA[7] = strA[6] ^ strC[6];
            strC[8] = strC[7] ^ (strD[8] * 64 + strD[9]);
            strA[8] = strA[7] ^ (strD[10] * 64 + strD[11]);

            int num2 = 525252;

            strC[9] = strC[8] ^ (num2 / 4096);
            strA[9] = strA[8] ^ (num2 % 4096);

            intRet = (strA[9]) * 4096 + strC[9];
        } catch (Exception ex) {
            intRet = 0;
        }
        return intRet;
    }

    /* 数码加密方法 */
    private static int ftnEncrypt(int intX1, int intX2) {
        short[] lngA = new short[4];
        short[] lngB = new short[3];
        short[] lngM = new short[4];

        lngA[3] = (short) (intX1 % 8);
        intX1 = (intX1 / 8);
        lngA[2] = (short) (intX1 % 8);
        intX1 = intX1 / 8;
        lngA[1] = (short) (intX1 % 8);
        intX1 = intX1 / 8;
        lngA[0] = (short) (intX1 % 8);
        intX1 = intX1 / 8;
        lngB[1] = (short) (intX2 % 8);
        intX2 = intX2 / 8;
        lngB[0] = (short) (intX2 % 8);
        intX2 = intX2 / 8;
        // 加密处理
        short _lng1 = (short) (lngA[1] ^ lngB[0] ^ lngA[0]), _lng2 = (short) (lngA[2] ^ lngB[1] ^ lngA[3]);
        lngM[1] = movs3(_lng1, _lng2, (short) 1);
        lngM[2] = movs3(_lng2, lngM[1], (short) 0);
        lngM[3] = movs3(lngA[3], lngM[1], (short) 1);
        lngM[0] = movs3(lngA[0], lngM[1], (short) 0);
        // 生成密钥
        return Math.round(lngM[0] * 8 * 8 * 8 + lngM[1] * 8 * 8 + lngM[2] * 8 + lngM[3]);
    }

    /* 数码加密方法 */
    private static int secretKey(int intA, int intB) {
        short _d1, _d2, _d3, _d4, _d5, _d6, _d7, _d8;

        // ===============将数拆分======================
        _d1 = (short) (intA % 8);
        intA = (intA / 8);
        _d2 = (short) (intA % 8);
        intA = intA / 8;
        _d3 = (short) (intA % 8);
        intA = intA / 8;
        _d4 = (short) (intA % 8);
        intA = intA / 8;
        _d5 = (short) (intB % 8);
        intB = (intB / 8);
        _d6 = (short) (intB % 8);
        intB = intB / 8;
        _d7 = (short) (intB % 8);
        intB = intB / 8;
        _d8 = (short) (intB % 8);
        intB = intB / 8;

        // ===============生成密钥======================
        short _lng1 = (short) (_d3 ^ _d4), _lng2 = (short) (_d1 ^ _d2);
        short _lng3 = movs3(_lng1, (short) (_lng2 ^ _d8), (short) 1);

        short _lng4 = movs3(_lng2, (short) (_lng3 ^ _d7), (short) 0);

        short _lng5 = movs3(_d4, (short) (_lng3 ^ _d6), (short) 0);

        short _lng6 = movs3(_d1, (short) (_lng4 ^ _d5), (short) 1);
        return Math.round(_lng5 * 8 * 8 * 8 + _lng3 * 8 * 8 + _lng4 * 8 + _lng6);
    }

    /* 数码加密方法 */
    private static short movs3(short intX1, short intX2, short intδ) {
        short lngR1;
        lngR1 = (short) ((intX1 + intX2 + intδ) % 8);
        lngR1 = (short) (lngR1 / 2 + (lngR1 % 2) * 4);
        lngR1 = (short) (lngR1 / 2 + (lngR1 % 2) * 4);
        return lngR1;
    }

    /**
     * 左补零
     *
     * @param src
     * @param len
     * @param ch
     * @return
     */
    private static String padLeft(String src, int len, char ch) {
        // A string already len characters or longer is returned unchanged, so codes are never cut;
        // "1234" with 8 and '0' gives "00001234".
        int diff = len - src.length();
        if (diff <= 0) {
            return src;
        }
        char[] charr = new char[len];
        System.arraycopy(src.toCharArray(), 0, charr, diff, src.length());
        for (int i = 0; i < diff; i++) {
            charr[i] = ch;
        }
        return new String(charr);
    }

    /**
     * 去尾符
     *
     * @param instr
     * @param suffixes
     * @return
     */
    private static String trimEnd(String instr, String suffixes) {
        // Strips every trailing copy of the suffix, not just one, so "a|b||" with "|" becomes
        // "a|b".
        while(instr.endsWith(suffixes)) {
            instr = instr.substring(0, instr.length() - suffixes.length());
        }
        return instr;
    }
}
