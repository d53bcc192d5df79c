/*
 * Turns dictionary entries written as XML into HTML strings, and turns such HTML into trimmed
 * styled text for display. convertEntryToHtml and search each parse one entry string with the
 * javax.xml.parsers DOM parser. Each walks the entry's definition elements in document order and
 * concatenates line breaks, labels, grey example spans and img tags whose src carries circle
 * numbers or sub/superscript text. The two builders read different elements and lay them out
 * differently; neither keeps state between calls, and each returns what it had built when a parse
 * or configuration exception is caught. buildSpannedText renders HTML through Html.fromHtml with a
 * TextImageGetter for img tags and strips outer spaces and newlines while keeping spans; toRoman
 * supplies convertEntryToHtml's section numerals.
 */
package app.core;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only static methods and no fields, so separate calls share nothing but their arguments.
 */
public final class DictionaryParser {

    /**
     * Renders theFullText as HTML, with a TextImageGetter built from the activity, assets
     * directory, colour and typeface answering every img tag. It then removes leading and trailing
     * spaces and newlines in place, so the spans stay aligned with the remaining text. The warning
     * is suppressed for the three-argument Html.fromHtml. Returns null when the Spanned is not a
     * SpannableStringBuilder; otherwise returns that same builder after trimming.
     */
    @SuppressWarnings("deprecation")
    public static SpannableStringBuilder buildSpannedText(Activity theActivity, String theFullText, String theTextColor, String theAssetsDir, Typeface theTypeFace) {
        TextImageGetter text_image_getter = new TextImageGetter(theActivity, theAssetsDir, theTextColor, theTypeFace);
        // No TagHandler is passed, so tags that Html.fromHtml does not know get no special
        // handling.
        Spanned span = Html.fromHtml(theFullText, text_image_getter, null);
        SpannableStringBuilder sbuilder = null;
        if (span instanceof SpannableStringBuilder) {
            sbuilder = (SpannableStringBuilder) span;
            if (sbuilder != null && sbuilder.length() >= 0) {
                // The trim amounts are counted on a String copy and then applied to the builder.
                // String.trim would also drop tabs and control characters, and it would not report
                // how many characters went from each side.
                String text = sbuilder.toString();
                int iSTrimmedAtStart = 0, iSTrimmedAtEnd = 0;
                int len = text.length();
                // Only '\n' and ' ' are removed; a tab or carriage return stops the scan. An
                // all-blank text is consumed entirely by this loop.
                while (len > 0 && (text.startsWith("\n") || text.startsWith(" "))) {
                    text = text.substring(1);
                    len = text.length();
                    iSTrimmedAtStart++;
                }
                // If the start loop already emptied the text, len is 0 here and iSTrimmedAtEnd
                // stays 0, so no character is counted on both sides.
                while (len > 0 && (text.endsWith("\n") || text.endsWith(" "))) {
                    text = text.substring(0, len - 1);
                    len = text.length();
                    iSTrimmedAtEnd++;
                }
                // The second delete reads sbuilder.length() after the first delete has shrunk the
                // builder in place. Example: "\n apple \n" has length 9 with 2 trimmed at each
                // end; delete(0,2) leaves length 7, then delete(5,7) leaves "apple".
                sbuilder = sbuilder.delete(0, iSTrimmedAtStart).delete(sbuilder.length() - iSTrimmedAtEnd, sbuilder.length());
            }
        }
        return sbuilder;
    }
    /**
     * Builds one HTML string from the XML entry: dashed separators between definitions, an
     * optional headword with homograph number, pinyin, 音韵 lines, sections numbered with Roman
     * numerals, parts of speech, senses with numbers or circle images, subsense lists, grey
     * examples and notes. Returns "" when parsing fails before anything is appended.
     */
    public static String convertEntryToHtml(String entry)
    {
        String result="";
        try {
            // A new factory and builder are made on every call with default settings, so the
            // parser is neither namespace aware nor validating.
            DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            InputSource is=new InputSource();
            is.setCharacterStream(new StringReader(entry));
            Document document=builder.parse(is);
            // The document's direct children are the root element plus any top-level comments or
            // processing instructions. Each one is treated as an entry, and its children are
            // scanned for definition elements.
            NodeList children=document.getChildNodes();

            //节点对象
            Node currentNode;

            //node节点子元素列表
            NodeList child;
            for (int i = 0; i < children.getLength(); i++) {
                //entry
                currentNode=children.item(i);
                //(当前entry)所属子元素列表
                child=currentNode.getChildNodes();
                // lgSum counts the definitions of this entry so that a dashed separator is written
                // before each one after the first.
                int lgSum=0;
                for(int j=0;j<child.getLength();j++)
                {
                    //definition
                    Node node=child.item(j);
                    // Only children named definition are handled; text and other elements of the
                    // entry add nothing.
                    if(node.getNodeName().equals("definition")){
                        lgSum++;
                        if(lgSum>1){
                            result+="<br/>"+"-------------------------------------------------------";
                        }
                        // Hom records that a non-empty homograph attribute put the headword on its
                        // own line. A following pinyin is then joined to that line by two spaces
                        // instead of starting a new line.
                        Boolean Hom = false;
                        if(node.getAttributes()!=null && node.getAttributes().getNamedItem("homograph")!=null &&node.getAttributes().getNamedItem("homograph").getNodeValue()!=null )
                        {
                            if(!node.getAttributes().getNamedItem("homograph").getNodeValue().isEmpty())
                            {
                                // The headword is the trimmed text of the entry's first child
                                // node, followed by the homograph value as a small superscript.
                                // Example: headword 行 with homograph 2 gives
                                // 行<sup><small>2</small></sup>.
                                result+="<br/>"+currentNode.getFirstChild().getTextContent().trim()+"<sup><small>"+node.getAttributes().getNamedItem("homograph").getNodeValue().trim()+"</small></sup>";
                                Hom = true;
                            }
                        }
                        NodeList def= node.getChildNodes();
                        // syLg counts the section children before any are written, because the
                        // section branch needs the total to decide whether to show numerals and a
                        // line break for each section.
                        int syLg=0;
                        for(int k=0;k<def.getLength();k++){
                            if(def.item(k).getNodeName().equals("section"))
                            {
                                syLg++;
                            }
                        }
                        // SectionOrder counts the yinyun elements of this definition; only the
                        // first one writes the 音韵 label, and later ones are appended straight
                        // after the text before them.
                        int SectionOrder = 0;
                        for(int k=0;k<def.getLength();k++)
                        {
                            Node definition=def.item(k);
                            // The break or spacing for pinyin is a separate check from the text
                            // below, so it is written even when the pinyin element has no
                            // children.
                            if(definition.getNodeName().equals("pinyin"))
                            {
                                result+=(Hom?"  ":"<br/>");
                            }
                            if(definition.getNodeName().equals("pinyin"))
                            {
                                NodeList pinyin=definition.getChildNodes();
                                // Only the first child's trimmed text is used; further children of
                                // pinyin are ignored.
                                if(pinyin.getLength()>0){
                                    result+=pinyin.item(0).getTextContent().trim();
                                }
                            }else if(definition.getNodeName().equals("yinyun"))
                            {
                                SectionOrder+=1;
                                if(SectionOrder==1)
                                {
                                    result+=("<br/>"+"<font face=\"微软雅黑\">音韵："+"</font>");
                                }
                                // The yinyun child texts are joined with no separator.
                                NodeList gg=definition.getChildNodes();
                                for(int l=0;l<gg.getLength();l++)
                                    result+=gg.item(l).getTextContent().trim();
                            }else if(definition.getNodeName().equals("gg"))
                            {
                                // Each gg opens a new line; blank child texts are skipped and the
                                // rest are joined with no separator.
                                NodeList gg=definition.getChildNodes();
                                result+=("<br/>");
                                for(int l=0;l<gg.getLength();l++)
                                {
                                    Node textGG=gg.item(l);
                                    if(textGG.getTextContent().trim().length()>0)
                                    {
                                        result+=textGG.getTextContent().trim();
                                    }
                                }
                            }else if(definition.getNodeName().equals("section"))
                            {
                                // All children of the section are handled in one pass in document
                                // order, so the output order follows the XML.
                                NodeList section = definition.getChildNodes();
                                String order = "";
                                // Each section must carry an id attribute. A non-blank id is
                                // parsed as an int and passed to toRoman, with a space after; a
                                // blank id leaves order empty. An id outside 1 to 9 still gives a
                                // single space, because toRoman returns an empty string for it.
                                // Example: id 3 gives "Ⅲ ".
                                if(definition.getAttributes().getNamedItem("id").getNodeValue().trim().length()>0)
                                { order= toRoman(Integer.parseInt(definition.getAttributes().getNamedItem("id").getNodeValue().trim()))+" ";}
                                // AllSense starts as the number of posg children of the section
                                // and rises again for each posg met inside a sense, so circle
                                // numbers inside senses continue after the section-level parts of
                                // speech.
                                int AllSense=0;
                                // The numeral and its line break are written only when the
                                // definition has two or more sections.
                                if(syLg>1) {
                                    result+=("<br/>"+order);
                                }
                                // sy gathers the trimmed text of the infg elements met so far in
                                // this section; sylgnums numbers subsense definitions; NoPos is
                                // fixed by the scan at the first child.
                                String sy = "";int sylgnums=0;boolean NoPos=true;
                                for(int l=0;l<section.getLength();l++)
                                {
                                    Node mNode=section.item(l);
                                    // The children of the section are scanned once, at the first
                                    // child. NoPos ends up false as soon as any posg, lg, reg, gg
                                    // or ge element exists anywhere in the section, even one after
                                    // mNode.
                                    if(l==0)
                                    for(int m=0;m<section.getLength();m++)
                                    {
                                        Node node1=section.item(m);
                                        if(node1.getNodeType()==Node.ELEMENT_NODE)
                                        {
                                            if(node1.getNodeName().equals("posg")){
                                                AllSense++;
                                            }
                                            if(node1.getNodeName().equals("posg")  ||node1.getNodeName().equals("lg") || node1.getNodeName().equals("reg") || node1.getNodeName().equals("gg") || node1.getNodeName().equals("ge"))
                                            {
                                                NoPos=false;
                                            }
                                        }
                                    }
                                    // Each posg child's value attribute is written, so every child
                                    // of posg must be an element carrying value.
                                    if(mNode.getNodeName().equals("posg"))
                                    {
                                        NodeList pos = mNode.getChildNodes();
                                        //词性,名词、形容词...
                                        for(int num=0;num<pos.getLength();num++)
                                        {
                                            String text = pos.item(num).getAttributes().getNamedItem("value").getNodeValue();
                                            // A new line starts only for a single section whose
                                            // order is empty. Otherwise the part of speech follows
                                            // the numeral or the previous text on the same line.
                                            if(syLg==1&&TextUtils.isEmpty(order)) {
                                                result+=("<br/>" + text);
                                            }
                                            else
                                            {
                                                result+=text;
                                            }
                                        }
                                        // Inflection text gathered before this posg is repeated on
                                        // the next line; infg elements after the posg are not
                                        // included.
                                        if(!TextUtils.isEmpty(sy.trim())) {
                                            result+=("<br/>" + sy);
                                        }
                                    }else if(mNode.getNodeName().equals("lg"))
                                    {
                                        // lg text opens a new line and is followed by all the infg
                                        // text gathered so far, with no separator.
                                        NodeList lg = mNode.getChildNodes();
                                        result+=("<br/>");
                                        for(int cnt=0;cnt<lg.getLength();cnt++){
                                            Node textLg=lg.item(cnt);
                                            if(textLg.getTextContent().trim().length()>0) {
                                                result+=(textLg.getTextContent().trim());
                                            }
                                        }
                                        result+=sy;
                                    }else if(mNode.getNodeName().equals("reg")){
                                        // reg, gg and ge at section level are handled alike: a new
                                        // line, then the non-blank child texts joined without
                                        // spaces.
                                        NodeList rg = mNode.getChildNodes();
                                        result+=("<br/>");
                                        for(int md=0;md<rg.getLength();md++)
                                        {
                                            Node textMd=rg.item(md);
                                            if(textMd.getTextContent().trim().length()>0) {
                                                result+=(textMd.getTextContent().trim());
                                            }
                                        }
                                    }else if(mNode.getNodeName().equals("gg")){
                                        NodeList gg = mNode.getChildNodes();
                                        result+=("<br/>");
                                        for(int md=0;md<gg.getLength();md++)
                                        {
                                            Node textMd=gg.item(md);
                                            if(textMd.getTextContent().trim().length()>0) {
                                                result+=(textMd.getTextContent().trim());
                                            }
                                        }
                                    }else if(mNode.getNodeName().equals("ge")){
                                        NodeList ge = mNode.getChildNodes();
                                        result+=("<br/>");
                                        for(int md=0;md<ge.getLength();md++)
                                        {
                                            Node textMd=ge.item(md);
                                            if(textMd.getTextContent().trim().length()>0) {
                                                result+=( textMd.getTextContent().trim());
                                            }
                                        }
                                    }else if(mNode.getNodeName().equals("infg")){
                                        // Each infg always opens a new line. Its text goes into sy
                                        // in every case, but is written here only when NoPos is
                                        // true, that is, when the section has no posg, lg, reg, gg
                                        // or ge; otherwise posg or lg prints it later.
                                        NodeList infg = mNode.getChildNodes();
                                        result+=("<br/>");
                                        for(int md=0;md<infg.getLength();md++)
                                        {
                                            Node textMd=infg.item(md);
                                            if(infg.item(md).getTextContent().trim().length()>0) {
                                                sy+=infg.item(md).getTextContent().trim();
                                                if(NoPos){
                                                    result+=infg.item(md).getTextContent().trim();
                                                }
                                            }
                                        }
                                    }else if(mNode.getNodeName().equals("sense"))
                                    {
                                        // ivSense is true when the sense holds its own posg. Such
                                        // a sense starts with a bare line break, since the circle
                                        // image written for that posg marks it instead of an id.
                                        Boolean ivSense = false;
                                        NodeList sense = mNode.getChildNodes();
                                        for(int Se=0;Se<sense.getLength();Se++)
                                        {
                                            if(sense.item(Se).getNodeName().equals("posg"))
                                            {
                                                ivSense = true;
                                                break;
                                            }
                                        }
                                        // A sense without posg shows its id attribute and a dot,
                                        // so the id is required in that case. Example: id 2 gives
                                        // "2.".
                                        result+=(ivSense?"<br/>" :("<br/>"+mNode.getAttributes().getNamedItem("id").getNodeValue().trim()+"."));
                                        // Subsense numbering restarts at 1 for each sense and runs
                                        // on across all subsenses of that sense.
                                        sylgnums=1;
                                        for(int Se=0;Se<sense.getLength();Se++)
                                        {
                                            Node md=sense.item(Se);

                                            // Sense children are dispatched by name; anything not
                                            // named below falls to the final else.
                                            if(md.getNodeName().equals("posg")){
                                                AllSense++;
                                                NodeList posg = md.getChildNodes();
                                                // The circle number uses AllSense after the
                                                // increment. Example: with one section-level posg,
                                                // the first posg inside a sense gives circle2, the
                                                // next gives circle3.
                                                String mnum = "<img src=\"circle"+AllSense+"\"/>";
                                                // The circle image is written before every child of
                                                // posg, so a posg with two children shows the same
                                                // image twice.
                                                for(int pnum=0;pnum<posg.getLength();pnum++){
                                                    result+=(AllSense>0?mnum:"<br/>");
                                                    String text = posg.item(pnum).getAttributes().getNamedItem("value").getNodeValue();
                                                    result+=(text);
                                                }
                                            }else if(md.getNodeName().equals("sj"))
                                            {
                                                // Only the first child's text of sj is used, and it
                                                // is not trimmed.
                                                String text = md.getFirstChild().getTextContent();
                                                result+=("" + text);
                                            }else if(md.getNodeName().equals("lg"))
                                            {
                                                // lg, gg, reg and xrg inside a sense stay on the
                                                // current line; their non-blank child texts are
                                                // appended without separators.
                                                NodeList LG = md.getChildNodes();
                                                for(int lg=0;lg<LG.getLength();lg++)
                                                {
                                                    Node textLg=LG.item(lg);
                                                    if(textLg.getTextContent().trim().length()>0) {
                                                        result+=(textLg.getTextContent().trim());
                                                    }
                                                }
                                            }else if(md.getNodeName().equals("gg"))
                                            {
                                                NodeList Gg = md.getChildNodes();
                                                for(int gg=0;gg<Gg.getLength();gg++)
                                                {
                                                    if(Gg.item(gg).getTextContent().trim().length()>0) {
                                                        result+=(Gg.item(gg).getTextContent().trim());
                                                    }
                                                }
                                            }else if(md.getNodeName().equals("reg"))
                                            {
                                                NodeList Reg = md.getChildNodes();
                                                for(int reg=0;reg<Reg.getLength();reg++)
                                                {
                                                    if(Reg.item(reg).getTextContent().trim().length()>0) {
                                                        result+=( Reg.item(reg).getTextContent().trim());
                                                    }
                                                }
                                            }
                                            else if(md.getNodeName().equals("xrg"))
                                            {
                                                NodeList Reg = md.getChildNodes();
                                                for(int reg=0;reg<Reg.getLength();reg++)
                                                {
                                                    if(Reg.item(reg).getTextContent().trim().length()>0) {
                                                        result+= (Reg.item(reg).getTextContent().trim());
                                                    }
                                                }
                                            }else if(md.getNodeName().equals("df"))
                                            {
                                                // df text is kept whole and untrimmed, so its own
                                                // whitespace reaches the HTML.
                                                String text = "" + md.getTextContent();
                                                result+=(text);
                                            }
                                            else if(md.getNodeName().equals("example"))
                                            {
                                                NodeList example = md.getChildNodes();
                                                for(int ex=0;ex<example.getLength();ex++)
                                                {
                                                    // Each example child, text nodes included, goes on
                                                    // its own grey line with every "/" removed.
                                                    String text = example.item(ex).getTextContent().trim().replace("/","");
                                                    result+=("<br/><span style=\"color:#aeaeae\">"+text+"</span>");
                                                }
                                            }else if(md.getNodeName().equals("subsense")){
                                                NodeList subsense = md.getChildNodes();
                                                for(int sub=0;sub<subsense.getLength();sub++)
                                                {
                                                    Node n = subsense.item(sub);
                                                    if(n.getNodeName().equals("df"))
                                                    {
                                                        // Each df in a subsense opens a numbered line.
                                                        // Example: two df children give "1." and "2." lines,
                                                        // and a second subsense of the same sense would
                                                        // continue with "3.".
                                                        result+=("<br/>"+sylgnums+"."+n.getTextContent().trim());
                                                        sylgnums++;
                                                    }else if(n.getNodeName().equals("example"))
                                                    {
                                                        NodeList example = n.getChildNodes();
                                                        result+=("<br/>");
                                                        for(int ex=0;ex<example.getLength();ex++)
                                                        {
                                                            Node exNode=example.item(ex);
                                                            // An ex child continues the current line in grey;
                                                            // any other child, text nodes included, opens a new
                                                            // grey line.
                                                            result+=(exNode.getNodeName().equals("ex")?("<span style=\"color:#aeaeae\">"+exNode.getTextContent().trim()):("<br/><span style=\"color:#aeaeae\">"+exNode.getTextContent().trim()))+"</span>";
                                                        }
                                                    }else if(n.getTextContent().trim().equals(":")){
                                                        result+=n.getTextContent().trim();
                                                    }
                                                    else if(n.getTextContent().trim().equals("/"))
                                                    {
                                                        result+="";
                                                    }else if(!TextUtils.isEmpty(n.getTextContent().trim())) {
                                                        result+=("<br/>"+n.getTextContent().trim());
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // Any other sense child, including text nodes
                                                // between elements, is appended inline with slashes
                                                // and colons removed.
                                                result+=md.getTextContent().trim().replace("/","").replace(":","");
                                            }
                                        }
                                    }
                                    else if(!TextUtils.isEmpty(mNode.getTextContent().trim()))
                                    {
                                        // Other section children with text, such as loose text
                                        // nodes or unhandled elements, go on their own line.
                                        result+=("<br/>"+mNode.getTextContent().trim());
                                    }
                                }
                            }
                            else if(definition.getNodeName().equals("note"))
                            {
                                NodeList note = definition.getChildNodes();
                                // A note is set off by a blank line; its non-blank child texts are
                                // joined with slashes removed.
                                result+=("<br/><br/>");
                                for(int l=0;l<note.getLength();l++)
                                {
                                    if(note.item(l).getTextContent().trim().length()>0)
                                    {
                                        result+=note.item(l).getTextContent().trim().replace("/","");
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (ParserConfigurationException e) {
            // A parse or configuration failure ends the walk: the message is read and dropped, and
            // the HTML built so far is returned. Exceptions of other types are not caught here and
            // reach the caller.
            e.getMessage();
        } catch (SAXException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Maps 1 to 9 onto single Roman numeral characters from Unicode's number forms; any other
     * value, zero and negatives included, gives an empty string.
     */
    public static String toRoman(int sumber)
    {
        String roman;
        switch(sumber)
        {
            case 1:
                roman = "Ⅰ";
                break;
            case 2:
                roman = "Ⅱ";
                break;
            case 3:
                roman = "Ⅲ";
                break;
            case 4:
                roman = "Ⅳ";
                break;
            case 5:
                roman = "Ⅴ";
                break;
            case 6:
                roman = "Ⅵ";
                break;
            case 7:
                roman = "Ⅶ";
                break;
            case 8:
                roman = "Ⅷ";
                break;
            case 9:
                roman = "Ⅸ";
                break;
            default:
                roman = "";
        }
        return roman;
    }

    /**
     * Builds a second HTML layout for an XML entry: bracketed pinyin, traditional, simplified and
     * variant forms, senses marked with circle images, sub/superscript img tags and source lines
     * taken from bookname attributes. Unlike convertEntryToHtml it ignores non-element children at
     * definition level and writes into a StringBuilder. Failures are handled the same way, by
     * returning what was built so far.
     */
    public static String search(String entry)
    {
        StringBuilder result=new StringBuilder();
        try {
            DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            InputSource is=new InputSource();
            is.setCharacterStream(new StringReader(entry));
            Document document=builder.parse(is);
            NodeList children=document.getChildNodes();
            //节点对象
            Node currentNode;

            //node节点子元素列表
            NodeList child;

            //definition
            Node node=null;

            for (int i = 0; i < children.getLength(); i++) {
                //entry
                currentNode=children.item(i);
                child=currentNode.getChildNodes();
                // lgSum counts this entry's definitions so that a dashed separator goes before
                // each one after the first.
                int lgSum=0;
                //definition
                for(int j=0;j<child.getLength();j++)
                {
                    node=child.item(j);
                    // Text and comment children are skipped.
                    if(node.getNodeType()==Node.ELEMENT_NODE
                            &&node.getNodeName().equals("definition"))
                    {
                        lgSum++;
                        if(lgSum>1)
                        {
                            result.append("<br/>" + "----------------------------------------------------------");
                        }
                        NodeList nodeList=node.getChildNodes();
                        // point counts the definition's children that have a non-blank order
                        // attribute; section order values are shown only when more than one
                        // exists.
                        int point=0;
                        for(int m=0;m<nodeList.getLength();m++)
                        {
                            Node node1=nodeList.item(m);
                            if(node1.getAttributes()!=null&&node1.getAttributes().getNamedItem("order")!=null
                                    &&node1.getAttributes().getNamedItem("order").getNodeValue()!=null)
                            {
                                if(!TextUtils.isEmpty(node1.getAttributes().getNamedItem("order").getNodeValue().trim()))
                                {
                                    point++;
                                }
                            }
                        }
                        // sy is declared once per definition and is cleared at the start of each
                        // section, so it holds only the free text of the current section.
                        String sy="";
                        // py counts yinyun elements so that only the first writes the 音韵 label.
                        int py=0;
                        for(int m=0;m<nodeList.getLength();m++)
                        {
                            Node node1=nodeList.item(m);
                            if(node1.getNodeType()==Node.ELEMENT_NODE)
                            {
                                // This check stands apart from the chain below, so a pinyin
                                // element also reaches that chain's final else, which adds
                                // nothing. Example: pinyin text ma gives a new line with "[ma]".
                                if(node1.getNodeName().equals("pinyin"))
                                {
                                    NodeList pinyin=node1.getChildNodes();
                                    result.append( "<br/>" );
                                    if(pinyin.getLength()>0){
                                        result.append( "[" );
                                        result.append( pinyin.item(0).getTextContent().trim() );
                                        result.append( "]" );
                                    }
                                }
                                if(node1.getNodeName().equals("yinyun"))
                                {
                                    py++;
                                    if(py==1)
                                    {
                                        result.append( "<br/>" + "<font face=\"微软雅黑\">音韵："+"</font>");
                                    }
                                    NodeList gg=node1.getChildNodes();
                                    for(int l=0;l<gg.getLength();l++)
                                        result.append( gg.item(l).getTextContent().trim() );
                                }
                                else if(node1.getNodeName().equals("tradition")){
                                    // Definition-level tradition and variantion texts stay on the
                                    // current line, each child after a non-breaking space.
                                    NodeList tr = node1.getChildNodes();
                                    for(int num=0;num<tr.getLength();num++)
                                    {
                                        result.append( "&nbsp;" + tr.item( num ).getTextContent().trim() );
                                    }
                                }
                                else if(node1.getNodeName().equals("variantion")){
                                    NodeList vt = node1.getChildNodes();
                                    for(int num=0;num<vt.getLength();num++)
                                    {
                                        result.append( "&nbsp;" + vt.item( num ).getTextContent().trim() );
                                    }
                                }else if(node1.getNodeName().equals("section"))
                                {
                                    NodeList section = node1.getChildNodes();
                                    sy = "";
                                    // With two or more ordered children, the section's own order
                                    // attribute is written unchanged on a new line, so each
                                    // section must then carry order.
                                    if(point>1)
                                    {
                                        result.append( "<br/>" );
                                        result.append( node1.getAttributes().getNamedItem( "order" ).getNodeValue().trim() );
                                    }
                                    // totalSense: sense总数; AllSense: 剩余未处理的sense数
                                    int totalSense = 0;
                                    int AllSense = 0;
                                    // First pass over the section: every non-element child (text,
                                    // comment or CDATA) adds its trimmed text to sy, and senses
                                    // are counted so the source line can follow the last one.
                                    for(int n=0;n<section.getLength();n++)
                                    {
                                        Node node2=section.item(n);
                                        if(node2.getNodeType()!=1)
                                        {
                                            sy+=node2.getTextContent().trim();
                                        }
                                        if(node2.getNodeName().equals("sense")){
                                            totalSense++;
                                            AllSense++;
                                        }
                                    }
                                    // AllMark holds the bookname of the current run of senses. tr,
                                    // SimCheck and varie record whether a tradition, simplified or
                                    // variantion element came earlier in this section, which
                                    // decides where sy is written.
                                    String AllMark = "";
                                    int tr=0;
                                    int SimCheck=0;
                                    int varie=0;
                                    for(int n = 0; n<section.getLength(); n++)
                                    {
                                        Node node2=section.item(n);
                                        if(node2.getNodeType()==Node.ELEMENT_NODE)
                                        {
                                            if (node2.getNodeName().equals("tradition")) {
                                                NodeList tradition = node2.getChildNodes();
                                                for (int tnum = 0; tnum < tradition.getLength(); tnum++) {
                                                    // With no ordered children there was no order line,
                                                    // so an extra line break separates the section from
                                                    // the text before it.
                                                    if (point == 0)
                                                        result.append( "<br/>" );
                                                    result.append( "<font face=\"微软雅黑\">" );
                                                    result.append( "<br/>繁体: " );
                                                    result.append( "</font>" );
                                                    result.append( tradition.item( tnum ).getTextContent().trim() );
                                                    // Each traditional form is followed by tab
                                                    // characters and the section's free text sy.
                                                    result.append( "\t\t\t\t" + sy );
                                                }
                                                tr = 1;
                                            } else if (node2.getNodeName().equals("variantion")) {
                                                // varie counts variantion elements in the section
                                                // and selects one of three layouts below.
                                                varie += 1;
                                                NodeList variantion = node2.getChildNodes();
                                                for (int vnum = 0; vnum < variantion.getLength(); vnum++) {
                                                    // The first variant with no tradition before it
                                                    // opens a new line with the 异体 label. Later variants
                                                    // are joined with a full-width comma. A first
                                                    // variant after a tradition stays on that line after
                                                    // eight non-breaking spaces. Each form is followed
                                                    // by sy only when sy is not blank.
                                                    if (tr == 0 && varie == 1) {
                                                        if(point == 0 || tr == 0)
                                                            result.append( "<br/>" );
                                                        if (!TextUtils.isEmpty(sy.trim())) {
                                                            result.append( "<font face=\"微软雅黑\">异体: </font>" );
                                                            result.append( variantion.item( vnum ).getTextContent().trim() );
                                                            result.append( "\t\t\t\t" + sy );
                                                        }else{
                                                            result.append( "<font face=\"微软雅黑\">异体: </font>" );
                                                            result.append(variantion.item(vnum).getTextContent().trim() );
                                                        }
                                                    }
                                                    else if(varie>1){
                                                        if(!TextUtils.isEmpty(sy.trim())) {
                                                            result.append( " ，" );
                                                            result.append( variantion.item( vnum ).getTextContent().trim() );
                                                            result.append( "\t\t\t\t" + sy );
                                                        }else{
                                                            result.append( " ，" );
                                                            result.append( variantion.item( vnum ).getTextContent().trim() );
                                                        }
                                                    }
                                                    else {
                                                        result.append( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                                                                "<font face=\"微软雅黑\">异体：</font>" );
                                                        if(!TextUtils.isEmpty(sy.trim())) {
                                                            result.append( variantion.item( vnum ).getTextContent().trim() );
                                                            result.append( "\t\t\t\t" + sy );
                                                        }else{
                                                            result.append( variantion.item( vnum ).getTextContent().trim() );
                                                        }
                                                    }
                                                }
                                            } else if (node2.getNodeName().equals("simplified")) {
                                                NodeList simple = node2.getChildNodes();
                                                for (int tnum = 0; tnum < simple.getLength(); tnum++) {
                                                    result.append( "<br/>" + "<font face=\"微软雅黑\">" );
                                                    result.append(  "简体: ");
                                                    result.append( "</font>" );
                                                    result.append(simple.item( tnum ).getTextContent().trim());
                                                }
                                                // sy is written once after all simplified forms, not
                                                // after each one, and SimCheck then stops it from
                                                // being written again before senses.
                                                result.append( "\t\t\t\t" + sy);
                                                SimCheck = 1;//设置简体标志
                                            } else if (node2.getNodeName().equals("sense")) {
                                                // AllSense counts the senses still to come; it
                                                // reaches 0 at the section's last sense.
                                                AllSense--;
                                                String last;
                                                // Example with booknames A, A, B: the first sense
                                                // sets AllMark to A and writes nothing; the second
                                                // matches; the third differs, so the source line for
                                                // A is written before its content and AllMark
                                                // becomes B; as the last sense it then writes the
                                                // source line for B.
                                                if (node2.getAttributes() != null && node2.getAttributes().getNamedItem("bookname") != null && node2.getAttributes().getNamedItem("bookname").getNodeValue() != null) {
                                                    if (!TextUtils.isEmpty( node2.getAttributes().getNamedItem( "bookname" ).getNodeValue().trim() )) {
                                                        String bookname = node2.getAttributes().getNamedItem("bookname").getNodeValue().trim();
                                                        if (!AllMark.equals(bookname)) {
                                                            if(!TextUtils.isEmpty(AllMark)) {
                                                                result.append( "<br/><span style=\"color:#aeaeae\">" +
                                                                               "\t\t\t\t\t\t\t\t\t\t\t\t\t\t <font face=\"微软雅黑\">" );
                                                                result.append( "出处：" );
                                                                result.append( "</font>" );
                                                                result.append( AllMark );
                                                                result.append( "</span>" );
                                                            }
                                                            AllMark = bookname;
                                                        }
                                                        last = bookname;
                                                    } else {
                                                        // A blank or missing bookname leaves last empty,
                                                        // which keeps the closing source line from being
                                                        // written at the last sense.
                                                        last = "";
                                                    }
                                                } else {
                                                    last = "";
                                                }
                                                // When no tradition, simplified or variant element
                                                // came earlier in the section, sy has not been shown
                                                // yet, so it goes on its own line before this sense;
                                                // with several senses it is written before each of
                                                // them.
                                                if (tr == 0 && SimCheck == 0 && varie == 0 && !TextUtils.isEmpty(sy.trim()) ) {
                                                    result.append( "<br/>" );
                                                    result.append( sy );
                                                }
                                                NodeList nList = node2.getChildNodes();
                                                // The id attribute is read for every sense. With
                                                // more than one sense each starts with a circle
                                                // image named from its id, e.g. id 3 gives circle3;
                                                // a single sense gets a plain line break.
                                                String pos = "<br/><img src=\"circle" + node2.getAttributes().getNamedItem( "id" ).getNodeValue().trim() + "\"/>";
                                                if (totalSense > 1) {
                                                    result.append( pos );
                                                } else {
                                                    result.append( "<br/>" );
                                                }
                                                for (int s = 0; s < nList.getLength(); s++) {
                                                    Node sm = nList.item( s );
                                                    String label = sm.getNodeName();
                                                    // citation children are left out of the output.
                                                    if (!label.equals( "citation" )) {
                                                        if (sm.getNodeName().equals( "sub" )) {
                                                            NodeList sub = sm.getChildNodes();
                                                            for (int suc = 0; suc < sub.getLength(); suc++) {
                                                                // Subscript and superscript text travels in the img
                                                                // src, with the word null for the empty side: sub x
                                                                // gives "null,x" and sup x gives "x,null".
                                                                result.append( "<img src=\"null,"+ sub.item( suc ).getTextContent().trim() + "\"/>" );
                                                            }
                                                        } else if (sm.getNodeName().equals( "sup" )) {
                                                            NodeList sub = sm.getChildNodes();
                                                            for (int suc = 0; suc < sub.getLength(); suc++) {
                                                                result.append( "<img src=\"" + sub.item( suc ).getTextContent().trim() + ",null\"/>" );
                                                            }
                                                        } else if (sm.getNodeName().equals( "supFront" ) || sm.getNodeName().equals( "supBack" )) {
                                                            NodeList cn = sm.getChildNodes();
                                                            // supFront and supBack combine both: the sup child
                                                            // becomes the front and the sub child the back, e.g.
                                                            // sup 2 and sub 3 give "[supFront]2,3". A missing
                                                            // side stays null, and a later child of the same
                                                            // kind replaces an earlier one.
                                                            String front = "null", back = "null";
                                                            for (int p = 0; p < cn.getLength(); p++) {
                                                                Node node3 = cn.item( p );
                                                                if (node3.getNodeName().equals( "sub" )) {
                                                                    back = cn.item( p ).getTextContent().trim();
                                                                } else if (node3.getNodeName().equals( "sup" )) {
                                                                    front = cn.item( p ).getTextContent().trim();
                                                                }
                                                            }
                                                            result.append( "<img src=\"[supFront]" + front + "," + back + "\"/>" );
                                                        } else if (sm.getNodeName().equals( "example" )) {
                                                            NodeList f = sm.getChildNodes();
                                                            for (int e = 0; e < f.getLength(); e++) {
                                                                // Each example child goes on its own grey line with
                                                                // slashes removed.
                                                                result.append( "<br/><span style=\"color:#aeaeae\">" + f.item( e ).getTextContent().trim().replace( "/", "" ) + "</span>" );
                                                            }
                                                        } else if (sm.getNodeName().equals( "fig" )) {
                                                            result.append( "" );
                                                        } else {
                                                            // Any other sense child, text nodes included, is
                                                            // appended trimmed on the current line.
                                                            result.append( sm.getTextContent().trim() );
                                                        }
                                                    }
                                                }
                                                // After the section's last sense the current source
                                                // is written, but only when this sense had a
                                                // non-blank bookname; earlier sources were written
                                                // whenever the bookname changed.
                                                if (AllSense == 0 && !TextUtils.isEmpty( last.trim() )) {
                                                    result.append( "<br/><span style=\"color:#aeaeae\">" +
                                                                   "\t\t\t\t\t\t\t\t\t\t\t\t\t\t <font face=\"微软雅黑\">" );
                                                    result.append( "出处：" );
                                                    result.append( "</font>" );
                                                    result.append( AllMark );
                                                    result.append( "</span>" );
                                                }
                                            } else {
                                                // Other section elements get a new line with their
                                                // child texts joined without separators.
                                                result.append("<br/>");
                                                NodeList cn = node2.getChildNodes();
                                                for(int bal = 0;bal<cn.getLength();bal++){
                                                    result.append( cn.item( bal).getTextContent().trim() );
                                                }
                                            }
                                        }
                                    }
                                }else
                                {
                                    // Remaining definition-level elements, pinyin among them, add
                                    // nothing to the output.
                                    NodeList nList = node1.getChildNodes();
                                    if(nList.getLength() > 0)
                                    {
                                        result.append("");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            // A parse or configuration failure ends the walk: the message is read and dropped, and
            // the HTML built so far is returned. Exceptions of other types reach the caller.
            e.getMessage();
        } catch (SAXException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        }
        return result.toString();
    }
}
