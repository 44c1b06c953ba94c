/*
 * Compares version strings and maps the default locale to a three-letter language code, with no
 * state shared between calls. compareAPPversion first normalizes both strings through
 * extractNumericToThreeVersion. Any failure there shows up as an empty string, which turns into a
 * -2 result. getLanguage reads the default Locale and falls back to ENG for anything it does not
 * list.
 */
package com.zendavel.qdk.util;

import com.lanmetro.debugtools.DebugLog;

import java.util.Locale;

public class HelpUtil {
    /**
     * Compares two version strings by their first three dot-separated parts. Returns -1 when the
     * android version is lower than the cloud one, 1 when higher and 0 when equal. Returns -2 when
     * either is empty or anything fails, including a part that isn't an integer or is too big
     * for an int.
     */
    public static int compareAPPversion(String cluod_app_version, String android_app_version){
        try {
            cluod_app_version = extractNumericToThreeVersion(cluod_app_version);
            android_app_version = extractNumericToThreeVersion(android_app_version);

            DebugLog.log("extracted Check APP version: "+cluod_app_version);
            DebugLog.log("extracted current APP version: "+android_app_version);

            // An empty string here means the input was null or empty, or normalization failed.
            if (cluod_app_version.equals("") || android_app_version.equals("")) {
                return -2;
            } else {
                // The parts are compared in order as integers, and the first part that differs
                // decides.
                String[] cloudParts = cluod_app_version.split("\\.");
                String[] androidParts = android_app_version.split("\\.");

                int cloudIntApp = 0;
                int androidIntApp = 0;
                // The loop keeps going only while the last pair read was equal, so when it ends
                // the two variables hold the first differing pair or the last equal one. Example:
                // cloud "3.0.1", android "3.0.2" reads 3/3 and 0/0, then 1 and 2; android is
                // higher and 1 is returned.
                for (int cnt = 0; cnt < cloudParts.length && cnt < androidParts.length && cloudIntApp == androidIntApp; cnt++) {
                    cloudIntApp = Integer.valueOf(cloudParts[cnt]);
                    androidIntApp = Integer.valueOf(androidParts[cnt]);
                }

                if (androidIntApp < cloudIntApp) {
                    return -1;
                } else if (androidIntApp > cloudIntApp) {
                    return 1;
                } else {
                    //same version
                    return 0;
                }
            }
        }catch(Exception e){
            DebugLog.log(e);
            return -2;
        }
    }

    /**
     * Returns the first three dot-separated parts of Ver joined by dots and fills missing parts
     * with "0", so "3.1" becomes "3.1.0". Null, empty or non-integer input gives "": "v3.1" fails
     * because "v3" is not an integer, and "3..1" fails on its empty middle part.
     */
    private static String extractNumericToThreeVersion(String Ver){
        String returnString="";
        try{
            if(Ver == null || Ver.equals("")){
                return returnString;
            }
            String[] numberS = Ver.split("\\.");

            for(int cnt =0 ; cnt <3 ;cnt++){
                if(cnt<numberS.length){
                    // A part that isn't an integer throws here, and "" is returned.
                    int intNumber = Integer.valueOf(numberS[cnt]);
                    if(intNumber > -1){
                        returnString = returnString+numberS[cnt];
                        if (cnt < 2) {
                            returnString = returnString + ".";
                        }
                    }
                }else{
                    returnString += "0";
                    if (cnt < 2) {
                        returnString = returnString + ".";
                    }
                }
            }
        }catch(Exception exception){
            DebugLog.log(exception);
            returnString = "";
        }
        return returnString;
    }

    public static String getLanguage(){
        String language;
        String country="";
        try{
            language = Locale.getDefault().getLanguage();
            DebugLog.log("language = "+language);
            country = Locale.getDefault().getCountry();
            DebugLog.log("country is "+country);
        }catch(Exception e){
            DebugLog.log("e = " + e);
            language = "ENG";
        }

        // Only "zh" is split by country: TW or HK give TCH, and every other country, including an
        // empty one, gives SCH. Any code not listed below, and the exception path that set ENG
        // above, ends as ENG.
        if(language.equals("zh")){
            if(country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("HK")){
                language = "TCH";
            }else{
                language = "SCH";
            }
        }
        else if(language.equalsIgnoreCase("ja")){
            language = "JPN";
        }
        else if(language.equalsIgnoreCase("ro")){
            language = "ROM";
        }
        else if(language.equalsIgnoreCase("el")){
            language = "GRK";
        }
        else if(language.equalsIgnoreCase("de")){
            language = "GER";
        }
        else if(language.equalsIgnoreCase("es")){
            language = "SPA";
        }
        else if(language.equalsIgnoreCase("pl")){
            language = "POL";
        }
        else if(language.equalsIgnoreCase("nl")){
            language = "DUT";
        }
        else if(language.equalsIgnoreCase("cs")){
            language = "CZE";
        }
        else if(language.equalsIgnoreCase("it")){
            language = "ITA";
        }
        else if(language.equalsIgnoreCase("pt")){
            language = "POR";
        }
        else if(language.equalsIgnoreCase("hu")){
            language = "HUN";
        }
        else if(language.equalsIgnoreCase("fi")){
            language = "FIN";
        }
        else if(language.equalsIgnoreCase("fr")){
            language = "FRE";
        }
        else if(language.equalsIgnoreCase("ko")){
            language = "KOR";
        }
        else if(language.equalsIgnoreCase("th")){
            language = "THA";
        }
        else if(language.equalsIgnoreCase("ru")){
            language = "RUS";
        }
        else if(language.equalsIgnoreCase("da")){
            language = "DAN";
        }
        else if(language.equalsIgnoreCase("nb")){
            language = "NOR";
        }
        else if(language.equalsIgnoreCase("tr")){
            language = "TUR";
        }
        else if(language.equalsIgnoreCase("sv")){
            language = "SWE";
        }
        else if(language.equalsIgnoreCase("en")){
            language = "ENG";
        }
        else{
            language = "ENG";
        }
        return language;
    }
}
