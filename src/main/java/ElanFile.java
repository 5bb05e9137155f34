/*
 * Loads and saves an annotation XML document whose root holds a HEADER of media and linked-file
 * descriptors, a TIME_ORDER of time slots and TIER elements of annotations, keeping them as three
 * lists of plain nested value types. read parses the stream with JDOM, builds a map from slot ID
 * to milliseconds, and resolves each alignable annotation's two slot references through it into
 * absolute start and end times. write goes the other way, numbering fresh time slots and
 * annotation IDs from the in-memory tiers, so the input's IDs are not kept. It also appends a
 * fixed linguistic type, locale and constraint set. The list accessors hand out and take in the
 * live lists, so callers, read and write all work on the same state.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ElanFile {

    /**
     * Each of these three lists is replaced wholesale by read and by its setter; the getters
     * return these same list objects rather than copies.
     */
    private List<ElanLinkedFile> mediaFiles;
    private List<ElanLinkedFile> linkedFiles;
    private List<ElanTier> tiers;

    /**
     * Starts with empty lists so the add methods work without a prior read.
     */
    public ElanFile() {
        mediaFiles = new ArrayList<ElanLinkedFile>();
        linkedFiles = new ArrayList<ElanLinkedFile>();
        tiers = new ArrayList<ElanTier>();
    }

    /**
     * All state comes from read, so any parse exception propagates out of the constructor.
     */
    public ElanFile(InputStream inputStream, Charset charset) throws JDOMException, IOException {
        read(inputStream);
    }

    /**
     * The lists are reset before parsing, so if an exception is thrown the object keeps empty or
     * partly filled lists rather than its previous content.
     */
    public void read(InputStream inputStream) throws JDOMException, IOException {
        mediaFiles = new ArrayList<ElanLinkedFile>();
        linkedFiles = new ArrayList<ElanLinkedFile>();
        tiers = new ArrayList<ElanTier>();

        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities from the input document
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        org.jdom.Document doc = builder.build(inputStream);
        org.jdom.Element root = doc.getRootElement();

        Hashtable<String, Long> timeslots = new Hashtable<String, Long>();
        List<org.jdom.Element> elements;

        // The root must have HEADER and TIME_ORDER children: getChild returns null otherwise, and
        // the chained getChildren call throws NullPointerException.
        elements = root.getChild("HEADER").getChildren("MEDIA_DESCRIPTOR");
        for (org.jdom.Element e : elements) {
            ElanLinkedFile mediaFile = new ElanLinkedFile();
            mediaFile.setURL(e.getAttributeValue("MEDIA_URL"));
            mediaFile.setRelativeURL(e.getAttributeValue("RELATIVE_MEDIA_URL"));
            mediaFile.setMimeType(e.getAttributeValue("MIME_TYPE"));
            // A missing TIME_ORIGIN makes parseLong see null, and a non-numeric one fails to
            // parse; both throw NumberFormatException, which the catch turns into origin 0.
            try {
                mediaFile.setTimeOrigin(Long.parseLong(e.getAttributeValue("TIME_ORIGIN")));
            } catch (Exception ex) {
                mediaFile.setTimeOrigin(0);
            }
            mediaFiles.add(mediaFile);
        }
        elements = root.getChild("HEADER").getChildren("LINKED_FILE_DESCRIPTOR");
        for (org.jdom.Element e : elements) {
            ElanLinkedFile linkedFile = new ElanLinkedFile();
            linkedFile.setURL(e.getAttributeValue("LINK_URL"));
            linkedFile.setRelativeURL(e.getAttributeValue("RELATIVE_LINK_URL"));
            linkedFile.setMimeType(e.getAttributeValue("MIME_TYPE"));
            try {
                linkedFile.setTimeOrigin(Long.parseLong(e.getAttributeValue("TIME_ORIGIN")));
            } catch (Exception ex) {
                linkedFile.setTimeOrigin(0);
            }
            linkedFiles.add(linkedFile);
        }

        // The map filled here is the only link between annotations and times; the tier loop below
        // depends on it being complete first, so this section must stay before it.
        elements = root.getChild("TIME_ORDER").getChildren("TIME_SLOT");
        for (org.jdom.Element e : elements) {
            // A TIME_VALUE is in decimal milliseconds. An unaligned slot has none and is left out.
            if (e.getAttributeValue("TIME_VALUE") != null) {
                // Unlike TIME_ORIGIN, a non-numeric TIME_VALUE is not caught, and read stops with
                // NumberFormatException.
                timeslots.put(e.getAttributeValue("TIME_SLOT_ID"), Long.parseLong(e.getAttributeValue("TIME_VALUE")));
            }
        }

        // Only TIER elements directly under the root are read. A tier whose annotations are all
        // skipped is still added, with an empty annotation list.
        elements = root.getChildren("TIER");
        for (org.jdom.Element e : elements) {
            ElanTier tier = new ElanTier();
            tier.setID(e.getAttributeValue("TIER_ID"));
            tier.setParticipant(e.getAttributeValue("PARTICIPANT"));
            tier.setAnnotator(e.getAttributeValue("ANNOTATOR"));
            List<org.jdom.Element> annotations = e.getChildren("ANNOTATION");
            for (org.jdom.Element annotationElement : annotations) {
                // Only time-aligned annotations are read. A reference annotation, or one on a slot
                // without a time value, is skipped.
                org.jdom.Element alignable = annotationElement.getChild("ALIGNABLE_ANNOTATION");
                // For example, if ts3 had no TIME_VALUE, so it never entered the map, an
                // annotation with TIME_SLOT_REF1 ts3 fails the first containsKey test and is
                // dropped.
                if (alignable == null || !timeslots.containsKey(alignable.getAttributeValue("TIME_SLOT_REF1"))
                        || !timeslots.containsKey(alignable.getAttributeValue("TIME_SLOT_REF2"))) {
                    continue;
                }
                ElanAnnotation annotation = new ElanAnnotation();
                // The times are taken from the slots as they are, so no ordering between start and
                // end is enforced.
                annotation.setStartTime(timeslots.get(alignable.getAttributeValue("TIME_SLOT_REF1")));
                annotation.setEndTime(timeslots.get(alignable.getAttributeValue("TIME_SLOT_REF2")));
                // getChildTextTrim returns trimmed text, or null when there is no ANNOTATION_VALUE
                // child; in that case value becomes null instead of the constructor's empty
                // string.
                annotation.setValue(alignable.getChildTextTrim("ANNOTATION_VALUE"));
                tier.addAnnotation(annotation);
            }
            tiers.add(tier);
        }
    }

    /**
     * The whole tree is built in memory and only then serialized. Slot and annotation IDs are
     * computed from list positions at this moment, so the output reflects the current order of
     * tiers and annotations.
     */
    public void write(OutputStream outputStream) throws IOException {
        org.jdom.Document doc = new org.jdom.Document();
        org.jdom.Element root = new org.jdom.Element("ANNOTATION_DOCUMENT");
        Namespace xsins = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setAttribute("noNamespaceSchemaLocation", "http://www.mpi.nl/tools/elan/EAFv2.6.xsd", xsins);
        // SimpleDateFormat's Z gives a "+hhmm" offset; a colon goes between its hours and minutes:
        // "...T12:00:00+0530" becomes "...T12:00:00+05:30".
        root.setAttribute("DATE", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()).replaceAll("(\\d\\d)$", ":$1"));
        root.setAttribute("AUTHOR", "");
        root.setAttribute("VERSION", "2.6");
        root.setAttribute("FORMAT", "2.6");
        doc.setRootElement(root);

        org.jdom.Element header = new org.jdom.Element("HEADER");
        header.setAttribute("MEDIA_FILE", "");
        header.setAttribute("TIME_UNITS", "milliseconds");

        for (ElanLinkedFile file : mediaFiles) {
            org.jdom.Element elem = new org.jdom.Element("MEDIA_DESCRIPTOR");
            elem.setAttribute("MEDIA_URL", file.getURL());
            // read stores null when RELATIVE_*_URL is absent, so a round trip omits it. A file
            // made with the default constructor has an empty string, so it is written as an empty
            // attribute.
            if (file.getRelativeURL() != null) {
                elem.setAttribute("RELATIVE_MEDIA_URL", file.getRelativeURL());
            }
            elem.setAttribute("MIME_TYPE", file.getMimeType());
            elem.setAttribute("TIME_ORIGIN", "" + file.getTimeOrigin());
            header.addContent(elem);
        }

        for (ElanLinkedFile file : linkedFiles) {
            org.jdom.Element elem = new org.jdom.Element("LINKED_FILE_DESCRIPTOR");
            elem.setAttribute("LINK_URL", file.getURL());
            if (file.getRelativeURL() != null) {
                elem.setAttribute("RELATIVE_LINK_URL", file.getRelativeURL());
            }
            elem.setAttribute("MIME_TYPE", file.getMimeType());
            elem.setAttribute("TIME_ORIGIN", "" + file.getTimeOrigin());
            header.addContent(elem);
        }

        // The total annotation count equals the last ID handed out below, because annotations are
        // numbered a1 to aN with no gaps. For example, three annotations give "3" and the last ID
        // is a3.
        int numAnnotations = 0;
        for (ElanTier tier : tiers) {
            numAnnotations += tier.getAnnotations().size();
        }
        header.addContent(new org.jdom.Element("PROPERTY").setAttribute("NAME", "lastUsedAnnotationId").setText("" + numAnnotations));
        root.addContent(header);

        org.jdom.Element timeOrder = new org.jdom.Element("TIME_ORDER");
        // Each annotation gets two consecutive slots, start then end, walking tiers and
        // annotations in list order. Tiers holding 2 and 1 annotations give slots ts1 to ts6.
        int numTimeSlots = 1;
        for (ElanTier tier : tiers) {
            List<ElanAnnotation> annotations = tier.getAnnotations();
            for (ElanAnnotation annotation : annotations) {
                org.jdom.Element elem = new org.jdom.Element("TIME_SLOT");
                elem.setAttribute("TIME_SLOT_ID", "ts" + numTimeSlots);
                elem.setAttribute("TIME_VALUE", "" + annotation.getStartTime());
                timeOrder.addContent(elem);
                numTimeSlots++;
                elem = new org.jdom.Element("TIME_SLOT");
                elem.setAttribute("TIME_SLOT_ID", "ts" + numTimeSlots);
                elem.setAttribute("TIME_VALUE", "" + annotation.getEndTime());
                timeOrder.addContent(elem);
                numTimeSlots++;
            }
        }
        root.addContent(timeOrder);

        // The counter is reused and restarts at 1. Annotation k takes slots 2k-1 and 2k, which
        // works only because this loop visits annotations in the same order as the slot loop
        // above. With tiers of 2 and 1 annotations, the third annotation becomes a3 with ts5 and
        // ts6, the start and end the slot loop wrote for it.
        numAnnotations = 1;
        for (ElanTier tier : tiers) {
            org.jdom.Element tierElem = new org.jdom.Element("TIER");
            // read sets these fields to null when an attribute is absent; such attributes are left
            // out rather than written empty.
            if (tier.getID() != null) {
                tierElem.setAttribute("TIER_ID", tier.getID());
            }
            if (tier.getParticipant() != null) {
                tierElem.setAttribute("PARTICIPANT", tier.getParticipant());
            }
            if (tier.getAnnotator() != null) {
                tierElem.setAttribute("ANNOTATOR", tier.getAnnotator());
            }
            // These references must match the LINGUISTIC_TYPE_ID and LOCALE language code written
            // after the tiers.
            tierElem.setAttribute("LINGUISTIC_TYPE_REF", "default-lt");
            tierElem.setAttribute("DEFAULT_LOCALE", "en");
            List<ElanAnnotation> annotations = tier.getAnnotations();
            for (ElanAnnotation annotation : annotations) {
                // The nesting ANNOTATION > ALIGNABLE_ANNOTATION > ANNOTATION_VALUE is the path
                // read follows, so files written here read back.
                org.jdom.Element elem = new org.jdom.Element("ANNOTATION_VALUE");
                elem.setText(annotation.getValue());
                elem = new org.jdom.Element("ALIGNABLE_ANNOTATION").addContent(elem);
                elem.setAttribute("ANNOTATION_ID", "a" + numAnnotations);
                elem.setAttribute("TIME_SLOT_REF1", "ts" + (numAnnotations * 2 - 1));
                elem.setAttribute("TIME_SLOT_REF2", "ts" + (numAnnotations * 2));
                elem = new org.jdom.Element("ANNOTATION").addContent(elem);
                tierElem.addContent(elem);
                numAnnotations++;
            }
            root.addContent(tierElem);
        }

        // These definitions are the same in every output, whatever the tiers contain.
        root.addContent(new org.jdom.Element("LINGUISTIC_TYPE").setAttribute("LINGUISTIC_TYPE_ID", "default-lt").setAttribute("TIME_ALIGNABLE", "true").setAttribute("GRAPHIC_REFERENCES", "false"));
        root.addContent(new org.jdom.Element("LOCALE").setAttribute("LANGUAGE_CODE", "en").setAttribute("COUNTRY_CODE", "US"));
        root.addContent(new org.jdom.Element("CONSTRAINT").setAttribute("STEREOTYPE", "Time_Subdivision").setAttribute("DESCRIPTION", "Time subdivision of parent annotation's time interval, no time gaps allowed within this interval"));
        root.addContent(new org.jdom.Element("CONSTRAINT").setAttribute("STEREOTYPE", "Symbolic_Subdivision").setAttribute("DESCRIPTION", "Symbolic subdivision of a parent annotation. Annotations refering to the same parent are ordered"));
        root.addContent(new org.jdom.Element("CONSTRAINT").setAttribute("STEREOTYPE", "Symbolic_Association").setAttribute("DESCRIPTION", "1-1 association with a parent annotation"));
        root.addContent(new org.jdom.Element("CONSTRAINT").setAttribute("STEREOTYPE", "Included_In").setAttribute("DESCRIPTION", "Time alignable annotations within the parent annotation's time interval, gaps are allowed"));

        XMLOutputter outputter = new XMLOutputter();
        // Pretty format indents the output and trims whitespace around text, in line with the
        // trimming read applies to annotation values.
        outputter.setFormat(Format.getPrettyFormat());
        outputter.output(doc, outputStream);
    }

    /**
     * Changes made through the returned list are seen by write.
     */
    public List<ElanLinkedFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * An index outside the list makes List.get throw IndexOutOfBoundsException.
     */
    public ElanLinkedFile getMediaFile(int index) {
        return mediaFiles.get(index);
    }

    /**
     * The given list is stored by reference, so the caller and this object share it from then on.
     */
    public void setMediaFiles(List<ElanLinkedFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public void setMediaFile(int index, ElanLinkedFile mediaFile) {
        mediaFiles.set(index, mediaFile);
    }

    public void addMediaFile(ElanLinkedFile mediaFile) {
        mediaFiles.add(mediaFile);
    }

    public void removeMediaFile(int index) {
        mediaFiles.remove(index);
    }

    public List<ElanLinkedFile> getLinkedFiles() {
        return linkedFiles;
    }

    public ElanLinkedFile getLinkedFile(int index) {
        return linkedFiles.get(index);
    }

    public void setLinkedFiles(List<ElanLinkedFile> linkedFiles) {
        this.linkedFiles = linkedFiles;
    }

    public void setLinkedFile(int index, ElanLinkedFile linkedFile) {
        linkedFiles.set(index, linkedFile);
    }

    public void addLinkedFile(ElanLinkedFile linkedFile) {
        linkedFiles.add(linkedFile);
    }

    public void removeLinkedFile(int index) {
        linkedFiles.remove(index);
    }

    public List<ElanTier> getTiers() {
        return tiers;
    }

    public ElanTier getTier(int index) {
        return tiers.get(index);
    }

    /**
     * Returns the first tier in list order with an equal ID. Each tier checked must have a
     * non-null ID, because its ID is the receiver of equals; a null id argument matches nothing.
     */
    public ElanTier getTierByID(String id) {
        for (ElanTier tier : tiers) {
            if (tier.getID().equals(id)) {
                return tier;
            }
        }
        return null;
    }

    /**
     * Here the argument is the receiver of equals, so participant must be non-null while tiers
     * with a null participant are simply skipped. The first match wins.
     */
    public ElanTier getTierByParticipant(String participant) {
        for (ElanTier tier : tiers) {
            if (participant.equals(tier.getParticipant())) {
                return tier;
            }
        }
        return null;
    }

    /**
     * Same rule as participant lookup: annotator must be non-null, and the first tier with an
     * equal annotator is returned.
     */
    public ElanTier getTierByAnnotator(String annotator) {
        for (ElanTier tier : tiers) {
            if (annotator.equals(tier.getAnnotator())) {
                return tier;
            }
        }
        return null;
    }

    public void setTiers(List<ElanTier> tiers) {
        this.tiers = tiers;
    }

    public void setTier(int index, ElanTier tier) {
        tiers.set(index, tier);
    }

    public void addTier(ElanTier tier) {
        tiers.add(tier);
    }

    public void removeTier(int index) {
        tiers.remove(index);
    }

    /**
     * Removes every tier with an equal ID, not just the first. The i-- after remove makes the loop
     * look again at the index that the next tier has shifted into. For example, with IDs A, A, B
     * and id A, index 0 is checked twice and both A tiers go.
     */
    public void removeTierByID(String id) {
        for (int i = 0; i < tiers.size(); i++) {
            if (tiers.get(i).getID().equals(id)) {
                tiers.remove(i--);
            }
        }
    }

    /**
     * Shared by media descriptors and linked-file descriptors; read and write map URL and
     * relativeURL to MEDIA_* or LINK_* attributes depending on which list holds the object.
     */
    public static class ElanLinkedFile {
        private String URL;
        private String relativeURL;
        private String mimeType;
        private long timeOrigin;
        /**
         * Defaults are empty strings and 0, not null, which affects the null checks in write.
         */
        public ElanLinkedFile() {
            URL = "";
            relativeURL = "";
            mimeType = "";
            timeOrigin = 0;
        }
        public ElanLinkedFile(String URL, String relativeURL, String mimeType, long timeOrigin) {
            this.URL = URL;
            this.relativeURL = relativeURL;
            this.mimeType = mimeType;
            this.timeOrigin = timeOrigin;
        }
        public String getURL() {
            return URL;
        }
        public void setURL(String URL) {
            this.URL = URL;
        }
        public String getRelativeURL() {
            return relativeURL;
        }
        public void setRelativeURL(String relativeURL) {
            this.relativeURL = relativeURL;
        }
        public String getMimeType() {
            return mimeType;
        }
        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
        public long getTimeOrigin() {
            return timeOrigin;
        }
        public void setTimeOrigin(long timeOrigin) {
            this.timeOrigin = timeOrigin;
        }
    }

    /**
     * Start and end are absolute times taken from time slots; getAnnotationByTimeStamp treats both
     * bounds as inclusive.
     */
    public static class ElanAnnotation {
        private String value;
        private long startTime;
        private long endTime;
        public ElanAnnotation() {
            value = "";
            startTime = 0;
            endTime = 0;
        }
        public ElanAnnotation(String value, long startTime, long endTime) {
            this.value = value;
            this.startTime = startTime;
            this.endTime = endTime;
        }
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
        public long getStartTime() {
            return startTime;
        }
        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
        public long getEndTime() {
            return endTime;
        }
        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * Holds the tier attributes plus an ordered annotation list; that order decides slot and ID
     * numbering in write.
     */
    public static class ElanTier {
        private String ID;
        private String participant;
        private String annotator;
        private List<ElanAnnotation> annotations;
        public ElanTier() {
            ID = "";
            participant = "";
            annotator = "";
            annotations = new ArrayList<ElanAnnotation>();
        }
        public ElanTier(String ID) {
            this.ID = ID;
            participant = "";
            annotator = "";
            annotations = new ArrayList<ElanAnnotation>();
        }
        public ElanTier(String ID, String participant, String annotator) {
            this.ID = ID;
            this.participant = participant;
            this.annotator = annotator;
            annotations = new ArrayList<ElanAnnotation>();
        }
        public List<ElanAnnotation> getAnnotations() {
            return annotations;
        }
        public ElanAnnotation getAnnotation(int index) {
            return annotations.get(index);
        }
        /**
         * Keeps the first occurrence of each distinct value in list order. ArrayList.contains
         * compares with equals, so null values are handled too. Values a, b, a, c give {a, b, c}.
         */
        public String[] getUniqAnnotations() {
            ArrayList<String> templ = new ArrayList<String>();
            for (ElanAnnotation annotation : annotations) {
                if(templ.contains(annotation.value) == false) {
                    templ.add(annotation.value);
                }
            }
            String tempa[] = new String[templ.size()];
            for(int i = 0; i < templ.size(); i++) {
                tempa[i] = templ.get(i);
            }
            return tempa;
        }
        /**
         * Each annotation checked must have a non-null value, since its value is the receiver of
         * equals; read can leave it null when ANNOTATION_VALUE is absent.
         */
        public ElanAnnotation getAnnotationByValue(String value) {
            for (ElanAnnotation annotation : annotations) {
                if (annotation.value.equals(value)) {
                    return annotation;
                }
            }
            return null;
        }
        /**
         * Negative timestamps return null at once. Bounds are inclusive and the first match in
         * list order wins: with 0–1000 and 1000–2000, timestamp 1000 returns the first annotation.
         */
        public ElanAnnotation getAnnotationByTimeStamp(long timestamp) {
            if (timestamp < 0) {
                return null;
            }
            for (ElanAnnotation annotation : annotations) {
                if (annotation.startTime <= timestamp && annotation.endTime >= timestamp) {
                    return annotation;
                }
            }
            return null;
        }
        /**
         * Stored by reference, like the list setters of the outer class.
         */
        public void setAnnotations(List<ElanAnnotation> annotations) {
            this.annotations = annotations;
        }
        public void setAnnotation(int index, ElanAnnotation annotation) {
            annotations.set(index, annotation);
        }
        public void addAnnotation(ElanAnnotation annotation) {
            annotations.add(annotation);
        }
        public void removeAnnotation(int index) {
            annotations.remove(index);
        }
        public String getID() {
            return ID;
        }
        public void setID(String ID) {
            this.ID = ID;
        }
        public String getParticipant() {
            return participant;
        }
        public void setParticipant(String participant) {
            this.participant = participant;
        }
        public String getAnnotator() {
            return annotator;
        }
        public void setAnnotator(String annotator) {
            this.annotator = annotator;
        }
    }

}
