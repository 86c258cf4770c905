package ru.galtatra.util;

/**
 * Класс для сравнения версий вида X.Y.Z
 */

public class Version {

    // Проверка строкового представления версии из четырёх частей вида X.X.X.X
    public static boolean likeVersion(String version) {
        return likeVersion(version, "\\.", 3);
    }

    // Проверка строкового представления версии для пользовательских значений разделителя и количества уровней
    public static boolean likeVersion(String version, String reg, int count) {
        // reg is a regular expression. split drops trailing empty parts, so "1.2.3." has three
        // parts and fails, while "1..2.3" has four and passes.
        return !Utils.isNullOrEmpty(version) && reg != null && count > 0 && version.split(reg).length == count+1;
    }

    /**
     * Метод сравнения версий вида X.X.X
     *
     * @param firstVersion первая строка версии вида хх.хх.хх
     * @param secondVersion вторая строка версии вида хх.хх.хх
     * @return отрицательное число, ноль или положительное число, если первая версия меньше, равна или больше второй.
     */
    public static int compareVersions(String firstVersion, String secondVersion) {

        // Null sorts before any version.
        if (firstVersion == null) {
            return secondVersion == null ? 0 : -1;
        }

        if (secondVersion == null) {
            return 1;
        }

        String [] splitFV = firstVersion.split("\\.");
        String [] splitSV = secondVersion.split("\\.");
        int i = 0;
        int j;
        while ((i < splitFV.length) && (i < splitSV.length)) {
            // Parts compare by length first, then case-insensitively as text. So "1.10" > "1.9",
            // but also "01" > "9". Results are raw differences, not only -1, 0 or 1.
            if (splitFV[i].length() == splitSV[i].length()) {
                j = splitFV[i].compareToIgnoreCase(splitSV[i]);
                if (j != 0) {
                    return j;
                } else {
                    i ++;
                }
            } else {
                return splitFV[i].length() - splitSV[i].length();
            }
        }
        // When the common parts are equal, the version with more parts is greater: "1.2" <
        // "1.2.0".
        return splitFV.length - splitSV.length;
    }

}
