/*
 * Static helpers read typed values from parsed XmlElement trees and write trees back out as XML
 * text. Readers take a value from an attribute or from a child element's text, convert it with
 * Strings.strToObject under a type code, and fall back to a caller default when the value is
 * blank, unconvertible or fails. Writers escape special characters, pick an encoding by scanning
 * the tree, then print the declaration and the elements recursively with indentation. The public
 * static caseSensitive flag is shared by every child-element lookup here, so changing it affects
 * all callers at once.
 */
package org.tellanor.util;

import java.awt.Color;
import java.awt.Font;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.map.FloatRectangle;

public class XmlUtils{
 static private String
   COLON="\072";

 static private String
   WRONG_OBJECT = "WRONG OBJECT: ";

  /** flag means "Parsing of data file has errors" */
 static public boolean hasErrors = false;

 /** caseSensitive flag */
 static public boolean caseSensitive = false;

 static private final String EQUAL_SPACE = "= ";
 static private final String SPACE_EQUAL = " =";

/* ----------- element value accessors ----------- */

 static public boolean getElBoolean(String name,XmlElement el,boolean def){
   // Element accessors read the text of the child element called name rather than an attribute.
   // The default is boxed so it can pass through elementValue, and the cast back matches the type
   // that the code produces: 1005 Boolean, 1001 Integer, 1002 Float, 1003 String, 1004 Color, 1006
   // Font.
   return ((Boolean)elementValue(name,el,new Boolean(def),1005)).booleanValue();
 } 

 static public int getElInt(String name,XmlElement el,int def){
   return ((Integer)elementValue(name,el,new Integer(def),1001)).intValue();
 } 

 static public float getElFloat(String name,XmlElement el,float def){
   return ((Float)elementValue(name,el,new Float(def),1002)).floatValue();
 } 

 static public String getElString(String name,XmlElement el,String def){
   return (String)elementValue(name,el,def,1003);
 } 

 static public Color getElColor(String name,XmlElement el,Color def){
   return (Color)elementValue(name,el,def,1004);
 } 

 static public Font getElFont(String name,XmlElement el,Font def){
   return (Font)elementValue(name,el,def,1006);
 } 

 static public FloatRectangle getElRect(XmlElement el){
   FloatRectangle rect=new FloatRectangle(getElFloat("xmin",el,(float)0),
                                     getElFloat("ymin",el,(float)0),
                                     getElFloat("xmax",el,(float)0),
                                     getElFloat("ymax",el,(float)0));
   // Four zero coordinates, which is also what missing children give, are reported as no
   // rectangle, returned as null.
   if(rect.x==0 && rect.y==0 && rect.x2==0 && rect.y2==0)return null;
   else return rect;
 } 

/* ----------- attribute value accessors ----------- */

 static public boolean getBoolean(String name,XmlElement el,boolean def){
   // Attribute accessors use the same type codes as the element accessors above but read el's
   // attribute called name.
   return ((Boolean)attrValue(name,el,new Boolean(def),1005)).booleanValue();
 } 

 static public int getInt(String name,XmlElement el,int def){
   return ((Integer)attrValue(name,el,new Integer(def),1001)).intValue();
 } 

 static public float getFloat(String name,XmlElement el,float def){
   return ((Float)attrValue(name,el,new Float(def),1002)).floatValue();
 } 

 static public String getString(String name,XmlElement el,String def){
   return (String)attrValue(name,el,def,1003);
 } 

 static public Color getColor(String name,XmlElement el,Color def){
   return (Color)attrValue(name,el,def,1004);
 } 

 static public Font getFont(String name,XmlElement el,Font def){
   return (Font)attrValue(name,el,def,1006);
 } 

 static public FloatRectangle getRect(XmlElement el){
   FloatRectangle rect=new FloatRectangle(getFloat("xmin",el,(float)0),
                                     getFloat("ymin",el,(float)0),
                                     getFloat("xmax",el,(float)0),
                                     getFloat("ymax",el,(float)0));
   // Unlike getElRect, the all-zero test here is delegated to FloatRectangle.isZero().
   return rect.isZero()?null:rect;
 } 

/* ------------------------------------------------- */

 static public String getLangString(String name,XmlElement el,String def,String language){
   // With a language given, a language-specific child element is tried first; for "name" and
   // "label" a "title" child is tried as well. A blank or missing value falls through to the plain
   // attribute name.
   if(language!=null && language.length()>0){
     XmlElement el2=el.getLangElementByName(name,language,caseSensitive);
     if(el2==null && (name.equals("name") || name.equals("label"))){
       el2=el.getLangElementByName("title",language,caseSensitive);
     }
     if(el2!=null && !Strings.isNullOrBlank(el2.value))return el2.value;
   }
   return getString(name,el,def);
 }

 // scheme is the type code passed to Strings.strToObject
 static private Object getValueUsingScheme(String s,Object def,int scheme){
   // Null or blank text yields def without attempting conversion; a null conversion result also
   // yields def.
   if(Strings.isNullOrBlank(s))return def;
   try{
     Object val=Strings.strToObject(s,scheme);
     if(val==null)return def;
     else return val;
   }catch(Exception e){
     // A conversion exception is logged twice, once for the bad text and once noting the default,
     // and then def is returned, so callers never see the exception.
     String sMsg="Parameter par="+s+". "+e.getMessage();
     Log.addMessage(114,null,null,sMsg);
     Log.addMessage(0,null,null,"Assign to default value \""+def+"\"");
     return def;
   }
 }

 static private Object attrValue(String name,XmlElement el,Object def,int scheme){
   String s=el.getAttributeValue(name);
   return getValueUsingScheme(s,def,scheme);
 }

 static private Object elementValue(String name,XmlElement el,Object def,int scheme){
   String s=el.getElValue(name,null,caseSensitive);
   return getValueUsingScheme(s,def,scheme);
 }

 static public Properties getText(String elemName,XmlElement el){
   XmlElement textElem=el.getFirstElementByName(elemName,caseSensitive);
   // Text of the first matching child is split on spaces and line breaks into key=value pairs;
   // with no such child the result is null.
   return textElem==null?null:makeProperties(textElem.value," \n\r");
 }

 static public XmlElement parseStream(InputStream is,String rootNodeName) throws AlovMapException{
   return XmlParser.parseXml(is);
 }

/* ------------ extraction from xml char buffer -------------*/

 static public String removeObjs(StringBuffer val){
   int i,iBeg=-1;       //position of first char of object
   char cc;            //char in position i.
   String s2;
   StringBuffer buf=new StringBuffer();
   // Characters outside an entity are copied; from '&' until ';' nothing is copied, and the
   // matched entity is appended as a single character instead. For example "a&lt;b" gives "a<b".
   // Text after an '&' with no closing ';' is not copied.
   for(i=0,cc=0x0,s2="";i<val.length();i++){
     cc=val.charAt(i);
     if(iBeg<0){             // outside of object
       if(cc=='\046')iBeg=i;            //value of '&'
       else buf.append(cc);              //copy data into output buffer
     }else if(cc=='\073'){             // ';' inside object - end of object
       if(val.charAt(iBeg+1)=='\141'  && // 'a'
          val.charAt(iBeg+2)=='\155'  && // 'm'
          val.charAt(iBeg+3)=='\160')    // 'p'
          buf.append('\046');            //value of '&'
       else if(val.charAt(iBeg+1)=='\154'  && // 'l'
           val.charAt(iBeg+2)=='\164'  )   // 't'
          buf.append('<');          
       else if(val.charAt(iBeg+1)=='\147'  && // 'g'
           val.charAt(iBeg+2)=='\164'  )   // 't'
          buf.append('>');          
       else if(val.charAt(iBeg+1)=='\161'  && // 'q'
           val.charAt(iBeg+2)=='\165'  && // 'u'
           val.charAt(iBeg+3)=='\157'  && // 'o'
           val.charAt(iBeg+4)=='\164'  )   // 't'
          buf.append('\042');          
       else if(val.charAt(iBeg+1)=='\141'  && // 'a'
           val.charAt(iBeg+2)=='\160'  && // 'p'
           val.charAt(iBeg+3)=='\157'  && // 'o'
           val.charAt(iBeg+4)=='\163'  )   // 's'
          buf.append('\047');          
       else {              // '&#ddd' - decimal code
          // Any entity other than the five names is read as a decimal code from iBeg+2 up to ';',
          // so "&#65;" gives 'A'. An unparsable code is logged and the entity is dropped.
          s2=subBuffer(val,iBeg+2,i).toString();    //this is string without '#' and ';'
          cc=0x0;
          try{
            int b_code=Integer.parseInt(s2);
            buf.append((char)b_code);
          }catch(NumberFormatException e){
            // Number format failure in XML tag
            Log.addMessage(114,null,null,
                       WRONG_OBJECT+subBuffer(val,iBeg,i+1).toString()+". ");
          }
       }
       // Resetting iBeg returns the scan to copy mode for the next character.
       iBeg=-1;
     }
   }
   return buf.toString();
 }
 
 static StringBuffer subBuffer(StringBuffer buf,int iBeg,int iEnd){
   int i,len;
   char[] data;
   StringBuffer buf2;
   // The range is clamped: a negative start becomes 0 and an end past the length becomes length-1.
   // An empty or reversed range gives an empty buffer.
   if(iBeg<0)iBeg=0;
   len=buf.length();
   if(iEnd>len)iEnd=len-1;
   len=iEnd-iBeg;
   if(len<=0)return new StringBuffer();
   data=new char[len];
   buf.getChars(iBeg,iEnd,data,0);
   buf2=new StringBuffer(len);
   buf2.append(data);
   return buf2;
 }

 static StringBuffer subBuffer(StringBuffer buf,int iBeg){
   return subBuffer(buf,iBeg,buf.length());
 }

/* --------- insertion of objects ---------- */

 static public String setObjs(String val){
   // The five names used here are the same five that removeObjs turns back into characters.
   val=Strings.setObj(val,'\046',"amp");     //value of '&'
   val=Strings.setObj(val,'\074',"lt");     //value of '<'
   val=Strings.setObj(val,'\076',"gt");     //value of '>'
   val=Strings.setObj(val,'\042',"quot");     //value of '"'
   val=Strings.setObj(val,'\047',"apos");    //value of "'"
   return val;
 }

 static public String getEncoding(XmlElement el){
   // The result is "UTF-8" as soon as any character above '\177' appears in the value, in an
   // attribute value, or recursively in any child; otherwise it is "ISO-8859-1". A single 'é'
   // anywhere in the tree selects UTF-8.
   char c_limit='\177';
   if(el.value!=null){
     for(int i=0;i<el.value.length();i++){
       char c=el.value.charAt(i);
       if(c>c_limit){
         return "UTF-8";
       }
     }
   }
   Enumeration e=el.attributes.keys();
   while(e.hasMoreElements()){
     String k=el.getAttributeValue((String)(String)e.nextElement());
     for(int i=0;i<k.length();i++){
       char c=k.charAt(i);
       if(c>c_limit){
         return "UTF-8";
       }
     }
   }
   for(int i=0;i<el.children.size();i++){
     if(getEncoding((XmlElement)el.children.elementAt(i)).equalsIgnoreCase("UTF-8")){
       return "UTF-8";
     }
   }
   return "ISO-8859-1";
 }

 static public void writeElement(XmlElement me,OutputStreamWriter os,int ident)
                                 throws Exception{
   if(me==null)return;
   String sident=new String();
   // Indentation is ident spaces, and each nesting level adds 3, so a grandchild of the root is
   // indented by 6.
   for(int i=0;i<ident;i++)sident+=' ';
   writeBytes(os,sident+"<"+me.tagName);

   Enumeration e=me.attributes.keys();
   while(e.hasMoreElements()){
     String k=(String)(String)e.nextElement();
     writeBytes(os," "+k+"=\""+setObjs(me.getAttributeValue(k))+"\"");
   }
   int count=me.children.size();
   // There are three output shapes. With no children and a null value the tag is self-closed. With
   // children, the value is not written and the children follow on their own lines. With only a
   // value, the escaped text is written inline between the tags.
   if(count==0 && me.value==null){
     writeBytes(os,"/>\n");
   }else if(count!=0){
     writeBytes(os,">\n");
     for(int i=0;i<count;i++){
       writeElement((XmlElement)(XmlElement)me.children.elementAt(i),os,ident+3);
     }
     writeBytes(os,sident+"</"+me.tagName+">\n");
   } else {
     writeBytes(os,'>'+setObjs(me.value)+"</"+me.tagName+">\n");
   }
 }

 static private void writeBytes(OutputStreamWriter osw,String s) throws Exception{
   osw.write(s,0,s.length());
 }

 static public void writeStream(XmlElement me,DataOutputStream os,String sEnc)
                                throws Exception{
   writeStream(me,os,sEnc,null);
 }

 static public void writeStream(XmlElement me,DataOutputStream os,String sEnc,String addon)
                                throws Exception{
    // The three raw bytes for UTF-8 go straight to os before the writer emits anything, so they
    // come ahead of the declaration. Closing the writer in finally also closes os.
    OutputStreamWriter osw=new OutputStreamWriter(os,sEnc);
    try{
      if(sEnc.equalsIgnoreCase("UTF-8")){
        os.writeBytes("\357\273\277");
      }
      writeBytes(osw,"<?xml version=\"1.0\" encoding=\""+sEnc+"\"?>\n");
      // addon, when given, is written verbatim on its own line between the declaration and the
      // root element, with no escaping.
      if(addon!=null)writeBytes(osw,addon+"\n");
      writeElement(me,osw,0);
    }finally{
        osw.close();
    }
 }

 static public void writeStream(XmlElement me,DataOutputStream os) throws Exception{
   // The encoding is chosen by scanning the whole tree with getEncoding.
   writeStream(me,os,getEncoding(me));
 }

 static public String convertColor(Color c){
   // The red, green and blue components are joined with COLON, for example Color(255,0,128) gives
   // "255", COLON, "0", COLON, "128".
   return String.valueOf(c.getRed())+COLON+
          String.valueOf(c.getGreen())+COLON+
          String.valueOf(c.getBlue());
 }

 static public Properties makeProperties(String s,String tokSep){
   if(Strings.isNullOrBlank(s))return null;
   int k;
   // Spaces next to '=' are removed first so that "a = b" becomes one token "a=b" before
   // splitting. Only matches after index 0 are rewritten.
   while((k=s.indexOf(EQUAL_SPACE))>0)
       s=s.substring(0,k)+'='+s.substring(k+2);  // removes blank after '='
   while((k=s.indexOf(SPACE_EQUAL))>0)     //removes blank before '='
       s=s.substring(0,k)+'='+s.substring(k+2);  // '=' is saved
   StringTokenizer st=new StringTokenizer(s,tokSep);
   Properties props=new Properties();
   String tok;
   String prop="",val;
   int n;
   while(st.hasMoreTokens()){
    tok=st.nextToken();
    n=tok.indexOf('=');
    // A token without '=' is appended to the pending key with no separator and is stored only once
    // a token with '=' arrives. Keys are lower-cased, so "Color=red size=2" gives color→red and
    // size→2.
    if(n<0){
      prop+=tok;          //we support parsing of values with spaces
    }else {
      prop+=tok.substring(0,n).trim();
      val=tok.substring(n+1,tok.length()).trim();
      if(!prop.equals(""))props.put(prop.toLowerCase().trim(),val);
      prop="";
    }
   }
   return props;
 }

 static public void addAll(Vector v1,Vector v2){
   int count;
   if(v1==null || v2==null)return;
   count=v2.size();
   for(int i=0;i<count;i++){
     // Elements already in v1 are skipped, so duplicates inside v2 are added only once because v1
     // grows during the loop.
     if(v1.indexOf(v2.elementAt(i))<0)v1.addElement(v2.elementAt(i));
   }
 }

 static public void xorAddAll(Vector v1,Vector v2){
   int index,count;
   if(v1==null || v2==null)return;
   count=v2.size();
   for(int i=0;i<count;i++){
     // Membership is toggled: an element already present is removed (its first occurrence), and an
     // absent one is added. With v1=[a,b] and v2=[b,c], v1 becomes [a,c].
     index=v1.indexOf(v2.elementAt(i));
     if(index<0)v1.addElement(v2.elementAt(i));
     else v1.remove(index);
   }
 }
}
