/*
 * Checks IniWorks on two sections: names match in any case and only within their section, and
 * writes replace in place, insert after a section's last entry or append a new section.
 */
package com.gartario.capturix;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IniWorksTest {

    static final String Text = "[Main]\r\nRecordsCount = 2\r\n\r\n[Record 0]\r\nType=1\r\nQuestion=a=b?\r\n";

    @Test
    public void ReadFindsKeysInTheirSectionOnly() {
        IniWorks Ini = new IniWorks(Text);
        assertEquals("2", Ini.Read("main", "recordscount"));
        assertEquals("a=b?", Ini.Read("Record 0", "Question"));
        assertEquals("", Ini.Read("Main", "Type"));
        assertEquals("", Ini.Read("Record 1", "Type"));
        assertEquals(1, Ini.ReadInt("Record 0", "Type"));
        // "a=b?" is not a number, so ReadInt gives 0, as it does for a missing key.
        assertEquals(0, Ini.ReadInt("Record 0", "Question"));
    }

    @Test
    public void WriteReplacesOrAddsInTheRightSection() {
        IniWorks Ini = new IniWorks(Text);
        Ini.Write("Main", "RecordsCount", "3");
        Ini.Write("Main", "SenderIP", "16777343");
        Ini.Write("Record 1", "Answer", "yes");
        // The new section follows the text's trailing empty line, hence the blank line before
        // [Record 1].
        assertEquals("[Main]\r\nRecordsCount=3\r\nSenderIP=16777343\r\n\r\n[Record 0]\r\nType=1\r\nQuestion=a=b?\r\n"
                + "\r\n[Record 1]\r\nAnswer=yes", Ini.GetData());
        assertEquals(Ini.GetData().getBytes(StandardCharsets.UTF_16LE).length, Ini.GetLength());
    }

}
