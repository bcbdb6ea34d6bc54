/*
 * Parses an INI-style file into per-section Properties for lookups, and rewrites a file in place
 * to set keys in one section. The constructor feeds each line to parseLine, which keeps the open
 * section in shared fields, so key lines go to the latest header's Properties. The static setters
 * work on the raw text instead. They copy every line, replace matching keys inside the target
 * section, add leftover keys at the section's end or in a new section, and write the result back
 * with CRLF line endings.
 */
package com.valdania.minidigi.common.android.coreservice.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IniReader {

     /**
      * Maps each section name to its key/value pairs. A repeated header replaces the earlier
      * section's Properties rather than merging with them.
      */
     protected Map<String, Properties> sections = new HashMap<String, Properties>();
     private transient String currentSecion;
     /**
      * Properties of the last header seen. It stays null until the first header, so key lines
      * before any section are dropped.
      */
     private transient Properties current;

     public IniReader(String filename) throws IOException {
         File ini = new File(filename);
         // A missing file leaves sections empty, so every lookup returns its default, or -1 from
         // getIntValue.
         if (ini.exists()) {
             BufferedReader reader = new BufferedReader(new FileReader(filename));
             read(reader);
             reader.close();
         }
    }

    protected void read(BufferedReader reader) throws IOException {
         String line;
         while ((line = reader.readLine()) != null) {
             parseLine(line);
         }
    }

     protected void parseLine(String line) {
        String lineTmp = line.trim();
        // A header is any trimmed line wrapped in brackets, and its name is the text between them:
        // "[BluetoothSetting]" gives BluetoothSetting.
        if (lineTmp.matches("\\[.*\\]")) {
            currentSecion = lineTmp.replaceFirst("\\[(.*)\\]", "$1");
            current = new Properties();
            sections.put(currentSecion, current);
        } else if (lineTmp.matches(".*=.*") && !lineTmp.trim().startsWith("#") && !lineTmp.trim().startsWith("//") && !lineTmp.trim().startsWith(";")) {
            if (current != null) {
                // Lines starting with #, // or ; are skipped as comments. The split is at the
                // first '=', so a value may itself contain '=': "a = b=c" gives key a and value
                // b=c.
                int i = lineTmp.indexOf('=');
                String name = lineTmp.substring(0, i).trim();
                String value = lineTmp.substring(i + 1).trim();
                current.setProperty(name, value);
            }
        }
     }

    public String getStrValue(String section, String key, String default_v) {
     Properties p = sections.get(section);

         if (p != null) {
             String value = p.getProperty(key);
             // An empty value also falls back to default_v.
             default_v = value == null || "".equals(value) ? default_v : value;
         }

        return default_v;
    }

     public int getIntValue(String section, String key, int default_v) {
         Properties p = sections.get(section);

        int i;
        // A missing section gives -1, not default_v, while a missing or empty key gives default_v.
        // A value that is not a number throws NumberFormatException.
        if (p == null) {
            i = -1;
        } else {
             String value = p.getProperty(key);
             // 类型转换
             i = (value == null || "".equals(value)) ? default_v : Integer.parseInt(value);
         }

        return i;
     }

    public static void setPropValue(String file, String charset, String section, String key, String value) {
        File f = new File(file);
        // The file is created empty first because setPropValues opens it for reading. If creation
        // fails, the stack trace is printed and setPropValues still runs.
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        setPropValues(file, charset, section, map);
    }

    /**
     * Rebuilds the whole file in a StringBuffer and then overwrites it. The caller's map is
     * changed: keys are removed from it as they are written inside the section.
     */
    public static void setPropValues(String file, String charset, String section, Map<String, String> values) {
        // 文件读取
        BufferedReader br = null;
        BufferedWriter bw = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
            String line;

            StringBuffer sb = new StringBuffer();

            // isFind is true while the lines being copied belong to the target section.
            boolean isFind = false;
            while ((line = br.readLine()) != null) {

                // 如果找到主机段，先把主机段找到，后边跳过段找下一段
                if (line.matches("\\[.*\\]")) {
                    String secionTmp = line.replaceFirst("\\[(.*)\\]", "$1");
                    // Headers are matched on the untrimmed line here, unlike in parseLine, so an
                    // indented header is treated as an ordinary line.
                    if (!section.equals(secionTmp) && !isFind) {
                        sb.append(line).append("\r\n");
                        continue;
                    }
                    // On the next header after the target section, keys not yet found are written
                    // at the end of the target section, before this header.
                    if (!section.equals(secionTmp)) {
                         // 离开本节前，写入本节中尚未存在的值
                         if (!values.keySet().isEmpty()) {
                              for (Map.Entry<String, String> entry : values.entrySet()) {
                                   sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\r\n");
                              }
                              values.clear();
                         }
                        isFind = false;
                        sb.append(line).append("\r\n");
                        continue;
                    }
                    isFind = true;
                } else if (!isFind) {
                    // Lines outside the target section are copied unchanged.
                    sb.append(line).append("\r\n");
                    continue;
                }

                // 跳过注释行
                if (line.indexOf("=") == -1 || line.trim().startsWith("#") || line.trim().startsWith("//") || line.trim().startsWith(";")) {
                    sb.append(line).append("\r\n");
                    continue;
                }

                // The key is the text before the first '='. A found key is rewritten as "key =
                // value" with spaces, while added keys are written as "key=value".
                String key = line.split("=")[0].trim();
                String v = values.get(key);
                // An empty new value leaves the existing line as it is, and is not appended again.
                if (v == null || "".equals(v)) {
                    values.remove(key);
                    sb.append(line).append("\r\n");
                } else {
                       values.remove(key);
                    sb.append(key).append(" = ").append(v).append("\r\n");
                }
            }

            // 段不存在时，在末尾追加段名
            if (!isFind && !values.isEmpty()) {
                // A header is added only if the section was never entered. If the target section
                // is the file's last one, isFind is still true, so leftovers go at its end without
                // a new header. For example, "[A]" then "x=1" with {x:2, y:3} gives "x = 2" and
                // then "y=3".
                sb.append("[" + section + "]\r\n");
            }
            // not find，write to end
            for (Map.Entry<String, String> entry : values.entrySet()) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\r\n");
            }
            br.close();

            // 写入文件
            if (sb.length() > 0) {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
                bw.write(sb.toString());
            }

        } catch (Exception e) {
            // Read and write errors are only printed, and callers get no sign of failure.
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
