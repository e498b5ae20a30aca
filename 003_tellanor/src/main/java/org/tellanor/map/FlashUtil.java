/*
 * Bridges to an optional Flash maker class through reflection, so this code runs whether or not
 * that class is on the classpath. The static initializer looks up its methods and its errMessages
 * field once and stores them in static handles. Each wrapper returns at once when its handle is
 * null, and otherwise calls the static method with boxed arguments. createSWFfile uses drawSWF to
 * get a stream, copies it to a file, and can also write an HTML page that embeds the result.
 */
package org.tellanor.map;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.tellanor.util.Strings;

/**
* Reflection wrapper for the org.tellanor.flash.FlashMaker class.
* All calls do nothing if the package is not present.
*/
public class FlashUtil
{

public final static String _ERR_PACK_NOT_PRESENT="Package org.tellanor.flash is not present";
public final static String _WARN_PACK_NOT_PRESENT=
" To generate SWF animations you need a Flash-enabled version of the TMJava applet.\nAdd Flash class to JAR file or request applet with Flash class included.";

/**
 * These static fields are filled by init. packagePresent becomes true only if every lookup
 * succeeded.
 */
private static boolean packagePresent=false;
private static Method processLayer, drawText, drawImage1, drawImage2, drawSWF, RGaddRecord, cleanProc;
private static boolean initComplete=false;
private static Field errMessages;

static
{
  // Runs once, when the class is loaded, so the handles are ready before any wrapper is called.
  init();
}

private FlashUtil() {}

private static void init()
{
  try
  {
    // If the Flash class or any listed class is missing, Class.forName throws. The catch below
    // swallows it and packagePresent stays false. Handles assigned before the failure keep their
    // values.
    Class cl_flashMaker=Class.forName("org.tellanor.flash.FlashMaker");
    Class cl_vector=Class.forName("java.util.Vector");
    Class cl_renderer=Class.forName("org.tellanor.map.Renderer");
    Class.forName("org.tellanor.map.Record");
    Class.forName("org.tellanor.map.Symbol");
    Class.forName("java.lang.Integer");
    Class.forName("java.lang.String");
    Class[] types=new Class[]{cl_renderer, cl_vector};
    // Only processLayer is matched by its exact parameter types. The other methods are matched by
    // name alone.
    processLayer=cl_flashMaker.getMethod("processLayer",types);
    drawText=loadMethod(cl_flashMaker,"drawText");
    drawSWF=loadMethod(cl_flashMaker,"drawSWF");
    RGaddRecord=loadMethod(cl_flashMaker,"RGaddRecord");
    errMessages=loadField(cl_flashMaker,"errMessages");
    drawImage1=loadMethod(cl_flashMaker,"drawImage1");
    drawImage2=loadMethod(cl_flashMaker,"drawImage2");
    cleanProc=loadMethod(cl_flashMaker,"clearMemory");
    packagePresent=true;
  }
  catch (Throwable ex)
  {
  }
  // Set even when loading failed, so isPackagePresent does not try again.
  initComplete=true;
}


public static boolean isPackagePresent()
{
  if (!initComplete) init();
  return packagePresent;
}
  

public static void createSWFfile(Project proj, DisplayContext holder, Vector v, Hashtable ht, int width, int height)
{
  String filePath=(String)ht.get("file");
  String s;
  s=(String)ht.get("html");
  // The html option is on only when its value equals "yes", ignoring case. A missing key means no
  // HTML page.
  boolean html=(s!=null?s.equalsIgnoreCase("yes"):false);
  if (Strings.isNullOrBlank(filePath)) return;
  InputStream is=null;
  try
  {
    // Drawing errors are only printed; nothing is written when no stream results.
    is=FlashUtil.drawSWF(proj,holder,v,ht,width,height);
  }
  catch (Throwable ex) { ex.printStackTrace(); }
  // Drawing errors are only printed, so the caller gets no signal. Without a stream, no file is
  // written.
  if (is==null) return;
  try
  {
    BufferedInputStream bis=new BufferedInputStream(is);
    try
    {
      BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(filePath));
      try
      {
        // Copies the data with a single read, sized by what available() reports at this moment.
        int size=bis.available();
        byte lineb[]=new byte[size];
        bis.read(lineb, 0, size);
        bos.write(lineb, 0, size);
      }
      finally
      {
        bos.close();
      }
    }
    finally
    {
      bis.close();
    }
  }
  catch (Exception ex) { ex.printStackTrace(); }
  if (!html) return;

  String filename=filePath;
  String dirname=Strings.extractDir(filePath);
  // Removes the directory prefix by its length, so the EMBED src names the SWF relative to the
  // HTML page beside it.
  if (!dirname.equals(filePath)) filename=filePath.substring(dirname.length());
  // The HTML page is written next to the SWF, with the suffix changed to .htm.
  s=Strings.changeSuffix(filePath,".htm");
  try
  {
    FileOutputStream fos=new FileOutputStream(s);
    PrintWriter prw=new PrintWriter(fos);
    try
    {
      String str="<HTML><BODY><EMBED src=\""+filename+"\"";
      prw.println(str);
      prw.println(" WIDTH=100% HEIGHT=100% ");
      prw.println("TYPE=\"application/x-shockwave-flash\">");
      prw.println("</EMBED></BODY></HTML>");
      prw.flush();
    }
    finally
    {
      fos.close();
    }
  }
  catch (IOException ex) { ex.printStackTrace(); }
}

private static Method loadMethod(Class c, String name) throws Exception
{
  // getMethods includes inherited public methods. The first one with a matching name wins,
  // whatever its parameters.
  Method m[]=c.getMethods();
  for (int i=0; i<m.length; i++)
    if (name.equals(m[i].getName())) return m[i];
  throw new Exception("Method not found");
}

private static Field loadField(Class c, String name) throws Exception
{
  Field m[]=c.getFields();
  for (int i=0; i<m.length; i++)
    if (name.equals(m[i].getName())) return m[i];
  throw new Exception("Field "+name+" not found");
}

public static void processLayer(Renderer renderer, Vector vector)
{
  if (processLayer==null) return;
  try
  { processLayer.invoke(null, new Object[]{ renderer, vector }); }
  catch (Exception ex) {}
}


  public static void drawText(Record rec, String label,
    int horAlign, int vertAlign, Symbol sym)
  {
    if (drawText==null) return;
    try
    {
      // Primitive arguments are boxed because Method.invoke takes only objects. The receiver is
      // null because the methods are called as static.
      Object args[]={ rec, label, new Integer(horAlign), new Integer(vertAlign), sym };
      drawText.invoke(null,args);
    }
    catch (Exception ex) {}
  }

  public static void drawImage1(Image i, double x1, double y1,
    double x2, double y2, int sx1, int sy1, int sx2, int sy2, ImageObserver o)
  {
    if (drawImage1==null) return;
    try
    {
      Object[] args={i,new Double(x1), new Double(y1), new Double(x2),
          new Double(y2), new Integer(sx1), new Integer(sy1), new Integer(sx2),
          new Integer(sy2), o};
      drawImage1.invoke(null,args);
    }
    catch (Exception ex) {}
  }
  public static void drawImage2(Image i, double x1, double y1, ImageObserver o)
  {
    if (drawImage2==null) return;
    try
    {
      Object[] args={i,new Double(x1), new Double(y1), o};
      drawImage2.invoke(null,args);
    }
    catch (Exception ex) {}
  }
  public static String getErrorMessages()
  {
    if (errMessages==null) return null;
    try
    { return (String)errMessages.get(null); }
    catch (Exception ex) { return null; }
  }
  public static void clean()
  {
    if (cleanProc==null) return;
    // A null argument array invokes the no-argument clearMemory method.
    try
    { cleanProc.invoke(null,null); }
    catch (Exception ex) { return; }
  }
  public static InputStream drawSWF(Project proj, DisplayContext holder, Vector v, Hashtable ht, int width, int height) throws Throwable
  {
    if (drawSWF==null) return null;
    try
    {
      Object args[]={ proj, holder, v, ht, new Integer(width), new Integer(height) };
      InputStream is=(InputStream)drawSWF.invoke(null, args);
      return is;
    }
    catch (InvocationTargetException ex) { throw ex.getTargetException(); }
    catch (Exception ex) { return null; }

  }

  public static void RGaddRecord(Renderer rg, Record rec, Symbol sym)
  {
    if (RGaddRecord==null) return;
    try
    { RGaddRecord.invoke(null, new Object[]{rg, rec, sym}); }
    catch (Exception ex) {};
  }


//------------------------------------------------------------------
}
