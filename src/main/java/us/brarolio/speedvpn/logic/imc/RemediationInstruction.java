/*
 * Parses the IMC's remediation XML with a pull parser: each instruction start tag opens a new
 * RemediationInstruction, and the title, description, header and item tags that follow fill the
 * latest one. The fields are written only from fromXml.
 */
package us.brarolio.speedvpn.logic.imc;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One remediation instruction from the IMC, read from
 * {@code <remediationinstructions><instruction><title/><description/><header/><item/>...}.
 */
public class RemediationInstruction {
    private String title;
    private String description;
    private String header;
    private final List<String> items = new ArrayList<>();

    /** The instructions the XML lists; what precedes a parse error is kept. */
    public static List<RemediationInstruction> fromXml(String xml) {
        List<RemediationInstruction> instructions = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            RemediationInstruction current = null;
            // Walks every event up to the end of the document; only start tags matter, and each
            // leaf tag's text is pulled with nextText when the tag is met.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("instruction".equals(tag)) {
                    current = new RemediationInstruction();
                    instructions.add(current);
                } else if (current != null && "title".equals(tag)) {
                    // nextText reads the element's text and moves to its end tag; a second title
                    // in the same instruction overwrites the first.
                    current.title = parser.nextText();
                } else if (current != null && "description".equals(tag)) {
                    current.description = parser.nextText();
                } else if (current != null && "header".equals(tag)) {
                    current.header = parser.nextText();
                } else if (current != null && "item".equals(tag)) {
                    // Items keep document order and may repeat.
                    current.items.add(parser.nextText());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instructions;
    }
}
