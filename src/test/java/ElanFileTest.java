/*
 * Parses a fixed annotation document with ElanFile, writes it to memory and parses the bytes
 * again. It then checks the header descriptors, tiers and annotation times, and the lookups by ID,
 * participant, annotator and time stamp. The date test changes the JVM-wide default time zone and
 * restores it in a finally block, so later tests see the original zone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.TimeZone;

import org.jdom.JDOMException;
import org.junit.Test;

public class ElanFileTest {

    /**
     * A tier without PARTICIPANT and ANNOTATOR stands first, holding a reference annotation and one
     * on the unaligned slot t4; "03000" has a leading zero.
     */
    private static final String EAF = "<ANNOTATION_DOCUMENT><HEADER>"
            + "<MEDIA_DESCRIPTOR MEDIA_URL=\"file:///v.mp4\" RELATIVE_MEDIA_URL=\"./v.mp4\" MIME_TYPE=\"video/mp4\" TIME_ORIGIN=\"250\"/>"
            + "<MEDIA_DESCRIPTOR MEDIA_URL=\"file:///a.wav\" MIME_TYPE=\"audio/x-wav\"/><LINKED_FILE_DESCRIPTOR LINK_URL=\"file:///s.csv\" MIME_TYPE=\"text/plain\"/>"
            + "</HEADER><TIME_ORDER><TIME_SLOT TIME_SLOT_ID=\"t1\" TIME_VALUE=\"0\"/>"
            + "<TIME_SLOT TIME_SLOT_ID=\"t2\" TIME_VALUE=\"03000\"/><TIME_SLOT TIME_SLOT_ID=\"t3\" TIME_VALUE=\"6000\"/><TIME_SLOT TIME_SLOT_ID=\"t4\"/></TIME_ORDER>"
            + "<TIER TIER_ID=\"notes\"><ANNOTATION><REF_ANNOTATION ANNOTATION_REF=\"a1\"><ANNOTATION_VALUE>x</ANNOTATION_VALUE></REF_ANNOTATION></ANNOTATION>"
            + "<ANNOTATION><ALIGNABLE_ANNOTATION TIME_SLOT_REF1=\"t1\" TIME_SLOT_REF2=\"t4\"><ANNOTATION_VALUE>y</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION></TIER>"
            + "<TIER TIER_ID=\"Agent 1 - Aktion\" PARTICIPANT=\"anna\" ANNOTATOR=\"ben\">"
            + "<ANNOTATION><ALIGNABLE_ANNOTATION TIME_SLOT_REF1=\"t1\" TIME_SLOT_REF2=\"t2\"><ANNOTATION_VALUE>working-corr1</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>"
            + "<ANNOTATION><ALIGNABLE_ANNOTATION TIME_SLOT_REF1=\"t2\" TIME_SLOT_REF2=\"t3\"><ANNOTATION_VALUE>walking-corr2</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>"
            + "</TIER></ANNOTATION_DOCUMENT>";

    /**
     * Every parse uses UTF-8, the charset the EAF constant is turned into bytes with.
     */
    private static ElanFile read(byte[] bytes) throws Exception {
        return new ElanFile(new ByteArrayInputStream(bytes), Charset.forName("UTF-8"));
    }

    /**
     * Serialises into memory so the written bytes can be parsed again.
     */
    private static byte[] write(ElanFile doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        return out.toByteArray();
    }

    @Test
    public void readWriteReadKeepsTheDocument() throws Exception {
        ElanFile doc = read(write(read(EAF.getBytes("UTF-8"))));
        ElanFile.ElanLinkedFile media = doc.getMediaFile(0);
        assertEquals("file:///v.mp4", media.getURL());
        assertEquals("./v.mp4", media.getRelativeURL());
        assertEquals("video/mp4", media.getMimeType());
        assertEquals(250, media.getTimeOrigin());
        // Descriptors without RELATIVE_MEDIA_URL give null.
        assertNull(doc.getMediaFile(1).getRelativeURL());
        assertNull(doc.getLinkedFile(0).getRelativeURL());
        assertEquals(2, doc.getTiers().size());
        // Neither the reference annotation nor the one ending on t4, which has no TIME_VALUE, is
        // left in the first tier after the round trip.
        assertEquals(0, doc.getTier(0).getAnnotations().size());
        ElanFile.ElanTier tier = doc.getTier(1);
        assertEquals("Agent 1 - Aktion", tier.getID());
        assertEquals("walking-corr2", tier.getAnnotation(1).getValue());
        // The start comes from t2's "03000", which is read as 3000 despite the leading zero.
        assertEquals(3000, tier.getAnnotation(1).getStartTime());
        assertEquals(6000, tier.getAnnotation(1).getEndTime());
        // A document cut off after HEADER is refused with JDOMException.
        assertThrows(JDOMException.class, () -> read("<ANNOTATION_DOCUMENT><HEADER>".getBytes("UTF-8")));
    }

    @Test
    public void lookUpsFindTheFirstMatchOrNull() throws Exception {
        ElanFile doc = read(EAF.getBytes("UTF-8"));
        ElanFile.ElanTier tier = doc.getTier(1);
        // Lookups return the same tier object that the document holds. The first tier has no
        // PARTICIPANT or ANNOTATOR, so matching anna or ben must pass over it.
        assertSame(tier, doc.getTierByID("Agent 1 - Aktion"));
        assertSame(tier, doc.getTierByParticipant("anna"));
        assertSame(tier, doc.getTierByAnnotator("ben"));
        assertNull(doc.getTierByID("Agent 2 - Aktion"));
        assertNull(doc.getTierByParticipant("carl"));
        assertNull(doc.getTierByAnnotator("carl"));
        // Both ends of a range count. 3000 ends annotation 0 and starts annotation 1, and the
        // earlier one wins. 6000, the end of annotation 1, still finds it, while 6001 finds
        // nothing.
        assertSame(tier.getAnnotation(0), tier.getAnnotationByTimeStamp(0));
        assertSame(tier.getAnnotation(0), tier.getAnnotationByTimeStamp(3000));
        assertSame(tier.getAnnotation(1), tier.getAnnotationByTimeStamp(6000));
        assertNull(tier.getAnnotationByTimeStamp(6001));
    }

    @Test
    public void writeDatesWithTheFullOffset() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+05:30, so the pattern only matches if both the hours and the minutes
        // of the offset are written.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // Even an empty new document is written with a DATE attribute.
            String text = new String(write(new ElanFile()), "UTF-8");
            assertTrue(text, text.matches("(?s).*DATE=\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+05:30\".*"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
