// Stands in for the web browser that hosts the applet: it reads the <param> tags of an HTML page,
// shows the applet in a window, and prints its status bar and the addresses it is sent to on
// standard output.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
    HashMap<String,String> params = new HashMap<String,String>();
    URL page;
    Applet applet;

    public static void main(String[] args) throws Exception {
        open(args[0]).start();
    }

    // Hosts a new jam on the page at path as far as init(); the caller starts it.
    static jam open(String path) throws Exception {
        final AppletViewer v = new AppletViewer();
        final jam a = new jam();
        v.page = new File(path).toURI().toURL();
        Matcher m = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
            .matcher(Files.readString(new File(path).toPath()));
        while (m.find()) {
            v.params.put(m.group(1), m.group(2));
        }
        v.applet = a;
        a.setStub(v);
        Frame frame = new Frame(path);
        frame.add(a);
        // init() draws into createImage(), which needs the peer, and paint() needs what init() made.
        frame.addNotify();
        a.init();
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent e) { a.stop(); }
            public void windowDeiconified(WindowEvent e) { a.start(); }
            public void windowClosing(WindowEvent e) { System.exit(0); }
        });
        frame.show();
        return a;
    }

    /**
     * This always gives false, while a browser reports true between the applet's start and stop.
     */
    public boolean isActive() { return false; }
    public URL getDocumentBase() { return page; }
    public URL getCodeBase() { return page; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { applet.resize(width, height); }

    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showDocument(URL url) { System.out.println("showDocument: " + url); }
    /**
     * The target name is ignored and nothing is printed, unlike the one-argument form.
     */
    public void showDocument(URL url, String target) {}
    public void showStatus(String status) { System.out.println("status: " + status); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
