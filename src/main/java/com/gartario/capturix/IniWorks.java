/*
 * Keeps the text as a list of lines so Write changes or inserts one line while the rest, spacing
 * and blank lines included, comes back unchanged from GetData. Read and Write both go through
 * Find, which also notes where a missing key would belong in its section.
 */
package com.gartario.capturix;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * INI text: "[Section]" lines, each followed by its "Key=Value" lines. Names match in any case.
 */
public class IniWorks {

    private List<String> Lines;
    private int SectionEnd;

    public IniWorks(String Data){
        // Limit -1 keeps trailing empty strings, so text ending in a line break keeps that break
        // when GetData joins the lines again.
        Lines = new ArrayList<>(Arrays.asList(Data.split("\r?\n", -1)));
    }

    // The line of Key in Section, or -1. Leaves SectionEnd after the section's last entry, or -1
    // when there is no such section.
    private int Find(String Section, String Key){
        SectionEnd = -1;
        boolean InSection = false;
        for (int i = 0; i < Lines.size(); i++) {
            String Line = Lines.get(i).trim();
            if (Line.startsWith("[") && Line.endsWith("]")) {
                InSection = Line.substring(1, Line.length() - 1).trim().equalsIgnoreCase(Section);
                if (InSection) {
                    // SectionEnd moves past the header and then past each non-empty entry, but not
                    // past blank lines, so a new key goes after the last entry: SenderIP in the
                    // test lands before the blank line that precedes [Record 0].
                    SectionEnd = i + 1;
                }
            } else if (InSection && !Line.isEmpty()) {
                int Eq = Line.indexOf('=');
                if (Eq > 0 && Line.substring(0, Eq).trim().equalsIgnoreCase(Key)) {
                    return i;
                }
                SectionEnd = i + 1;
            }
        }
        return -1;
    }

    public String Read(String Section, String Key){
        int i = Find(Section, Key);
        if (i < 0) {
            return "";
        }
        String Line = Lines.get(i);
        // Everything after the first '=' is the value, so "Question=a=b?" reads "a=b?".
        return Line.substring(Line.indexOf('=') + 1).trim();
    }

    public int ReadInt(String Section, String Key){
        try {
            return Integer.parseInt(Read(Section, Key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void Write(String Section, String Key, String Value){
        int i = Find(Section, Key);
        String Line = Key + "=" + Value;
        if (i >= 0) {
            Lines.set(i, Line);
        } else if (SectionEnd >= 0) {
            Lines.add(SectionEnd, Line);
        } else {
            Lines.add("[" + Section + "]");
            Lines.add(Line);
        }
    }

    public String GetData(){
        return String.join("\r\n", Lines);
    }

    public int GetLength(){
        return GetData().getBytes(Charset.forName("UTF-16LE")).length;
    }

}
