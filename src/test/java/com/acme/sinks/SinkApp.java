/*
 * Starts three loopback services that the sink calls need (an in-memory LDAP directory, an RMI
 * registry and an H2 database), then serves one servlet that maps each kind value to a single JDK
 * or library call and writes back what that call returned. main fills the static fields dir,
 * ldapPort, rmiPort and db before Jetty starts, so call and its helpers rely on main having got
 * past server.start. A byte array is sent raw, any other non-null result is printed as UTF-8 text,
 * and null means the call already answered the request itself with a redirect or a 404.
 * evaluations is raised only through evaluate, so spel-parse can show that parsing alone ran
 * nothing.
 */
package com.acme.sinks;

import com.alibaba.fastjson.JSON;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import ognl.Ognl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.expression.spel.standard.SpelExpressionParser;

import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Pattern;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

/**
 * Application of the sink test, run as {@code SinkApp <port> <dir>}: Jetty on 127.0.0.1 whose servlet
 * {@code /sink?kind=<name>} makes one hooked call per kind and answers what it gave, plus what the
 * sinks need on loopback (in-memory LDAP, RMI registry, H2). dir holds data.txt, win.ini and sub/.
 */
public class SinkApp {

    /**
     * The one-byte content written to each file that a kind creates just before moving, deleting
     * or renaming it.
     */
    private static final byte[] TEXT = {'x'};
    /**
     * Only its expression text is read back, by the el and el-method kinds; neither case evaluates
     * it.
     */
    private static final String EL_ATTACK = "${''.getClass().forName('java.lang.Runtime')}";

    /**
     * Set from args[1]; file() resolves every file name against it.
     */
    private static Path dir;
    /**
     * Read from the directory server after startListening, because the listener asks for port 0;
     * ldapSearch builds its URL from it.
     */
    private static int ldapPort;
    /**
     * Used both to create the registry and to build the jndi URL, so the two always agree.
     */
    private static int rmiPort;
    /**
     * One connection shared by every query call.
     */
    private static Connection db;
    private static int evaluations;
    /**
     * One factory and context shared by the three el kinds.
     */
    private static final ExpressionFactory EL = ExpressionFactory.newInstance();
    private static final StandardELContext EL_CONTEXT = new StandardELContext(EL);

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args[1]);
        // A vulnerable OGNL setup: without this, OGNL 3.1.26 refuses to call Runtime methods.
        System.setProperty("ognl.UseStricterInvocation", "false");
        // Every listener below binds this address, so nothing is reachable from other machines.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // The base entry has to exist before its children can be added. The two people give the
        // counts the tests expect: the filter (&(uid=*)(cn=*)) finds 2 entries, and the attributes
        // uid=alice find 1.
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: uid=alice,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: A", "sn: A");
        ldap.add("dn: uid=bob,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: B", "sn: B");
        ldap.startListening();
        ldapPort = ldap.getListenPort();

        // Stubs exported by the registry carry this host, so the jndi lookup connects back over
        // loopback.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Binds each RMI listening socket to loopback with a backlog of 50.
        RMIServerSocketFactory ssf = p -> new ServerSocket(p, 50, loopback);
        // Opens and closes a socket on port 0 only to learn a free port number, which the jndi URL
        // needs later.
        try (ServerSocket probe = new ServerSocket(0, 50, loopback)) {
            rmiPort = probe.getLocalPort();
        }
        // x is bound to the registry itself.
        Registry registry = LocateRegistry.createRegistry(rmiPort, null, ssf);
        // With this binding, the jndi lookup gets a Registry stub back, so that case answers true.
        registry.bind("x", registry);

        // DB_CLOSE_DELAY=-1 keeps the in-memory database named sinks alive for the life of the
        // JVM, not just while a connection is open.
        db = DriverManager.getConnection("jdbc:h2:mem:sinks;DB_CLOSE_DELAY=-1");
        try (Statement s = db.createStatement()) {
            // Two rows drive the sql answers: id=1 or 1=1 gives "alice bob", while id=2 gives
            // "bob".
            s.execute("create table t(id int primary key, name varchar(20))");
            s.execute("insert into t values (1, 'alice'), (2, 'bob')");
        }

        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Sink()), "/sink");
        server.setHandler(context);
        server.start();
        // SinksIT waits for this exact text before sending requests, so it has to stay after
        // server.start.
        System.out.println("sinks listening on " + args[0]);
        // Blocks main until the server stops, which keeps the process running.
        server.join();
    }

    static class Sink extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Object out;
            try {
                out = call(req.getParameter("kind"), resp);
            } catch (Exception e) {
                throw new IOException(e);
            }
            // Bytes go out unchanged so the tests can compare them exactly, for example the raw
            // class file from res-read.
            if (out instanceof byte[]) {
                resp.getOutputStream().write((byte[]) out);
            } else if (out != null) {
                resp.setContentType("text/plain;charset=utf-8");
                resp.getWriter().print(out);
            }
        }
    }

    /**
     * A missing kind parameter reaches the switch as null and throws NullPointerException, which
     * doGet wraps; an unknown kind answers 404.
     */
    static Object call(String kind, HttpServletResponse resp) throws Exception {
        switch (kind) {
            case "echo": return "ok";
            // waitFor returns the exit status, so a successful run answers 0.
            case "exec": return Runtime.getRuntime().exec("whoami").waitFor();
            case "exec-plain": return Runtime.getRuntime().exec(new String[]{"dirname", "/a/b"}).waitFor();
            case "sql": return query("select name from t where id=1 or 1=1");
            case "sql-union": return query("select name from t where id=1 union select 'x'");
            case "sql-bool": return query("select name from t where id=1 and length(name)>0");
            // The tests expect "error" here: the statement fails in H2, and query turns the
            // SQLException into that word.
            case "sql-error": return query("select name from t where id=1 and extractvalue(1,concat(0x7e,user()))");
            case "sql-stack": return query("select name from t where id=1; select 'x'");
            case "sql-plain": return query("select name from t where id=2");
            case "spel": return new SpelExpressionParser().parseExpression("T(java.lang.System).getProperty('user.dir')").getValue();
            // Parsed, not evaluated: the count stays as it was.
            case "spel-parse": new SpelExpressionParser().parseExpression("T(com.acme.sinks.SinkApp).evaluate()"); return evaluations;
            case "fastjson": return JSON.parseObject("{\"name\":\"x\"}").getString("name");
            // The String "payload", serialized.
            case "deser": return new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode("rO0ABXQAB3BheWxvYWQ="))).readObject();
            // Creating a value or method expression only parses it, and getExpressionString
            // returns the text unchanged.
            case "el": return EL.createValueExpression(EL_CONTEXT, EL_ATTACK, Object.class).getExpressionString();
            case "el-method": return EL.createMethodExpression(EL_CONTEXT, EL_ATTACK, Object.class, new Class<?>[0]).getExpressionString();
            // The only EL kind that evaluates anything; ${1+1} yields 2, which is printed as "2".
            case "el-plain": return EL.createValueExpression(EL_CONTEXT, "${1+1}", Object.class).getValue(EL_CONTEXT);
            case "ldap": return ldapSearch("(&(uid=*)(cn=*))");
            case "ldap-attrs": return ldapSearch(new BasicAttributes("uid", "alice"));
            case "ognl": return ((Process) Ognl.getValue("@java.lang.Runtime@getRuntime().exec('id')", new HashMap<String, Object>())).waitFor();
            // Pattern.matches needs the whole input to match, so the trailing '!' makes the answer
            // false; the alternation backtracks through every way of splitting the twenty a's
            // first.
            case "regex": return Pattern.matches("(a|aa)+", "aaaaaaaaaaaaaaaaaaaa!");
            case "regex-canon": return Pattern.compile("a", Pattern.CANON_EQ).pattern();
            case "regex-plain": return Pattern.compile("a").pattern();
            case "copy": return Files.copy(file("data.txt"), file("copy.txt"), REPLACE_EXISTING).getFileName();
            // Writes m1.txt, then moves it; the answer is the target's file name, m2.txt.
            case "move": return Files.move(Files.write(file("m1.txt"), TEXT), file("m2.txt"), REPLACE_EXISTING).getFileName();
            case "delete": Files.delete(Files.write(file("d.txt"), TEXT)); return "deleted";
            // The file was just written, so deleteIfExists answers true.
            case "delete-if-exists": return Files.deleteIfExists(Files.write(file("d.txt"), TEXT));
            case "write": return Files.write(file("a.jsp"), TEXT).getFileName();
            // The ".." climbs out of the package directory and straight back into it, so the same
            // class file is found; the answer is its byte count.
            case "res-traversal": return readAll(SinkApp.class.getResourceAsStream("../sinks/SinkApp.class")).length;
            case "res-read": return readAll(SinkApp.class.getResourceAsStream("SinkApp.class"));
            // "sub/.." resolves back to dir because the test created sub, so this reads data.txt.
            case "read-traversal": return Files.readAllBytes(file("sub/../data.txt"));
            // win.ini holds a single line, so the answer is 1.
            case "read-secret": return Files.readAllLines(file("win.ini")).size();
            case "nio-read": return readAll(Files.newInputStream(file("data.txt")));
            case "fis-traversal": return readAll(new FileInputStream(file("sub/../data.txt").toString()));
            case "fis-read": return readAll(new FileInputStream(file("data.txt").toString()));
            case "fos-upload": new FileOutputStream(file("b.jsp").toString()).close(); return "written";
            // "sub/.." names dir itself, so the answer is true.
            case "file-traversal": return new File(file("sub/..").toString()).isDirectory();
            case "rename": return new File(Files.write(file("r1.txt"), TEXT).toString()).renameTo(file("r2.txt").toFile());
            // Returns null because sendRedirect has already written the response.
            case "redirect": resp.sendRedirect("http://evil.com/login"); return null;
            case "redirect-userinfo": resp.sendRedirect("http://user@evil.com/login"); return null;
            case "redirect-local": resp.sendRedirect("http://127.0.0.1/home"); return null;
            case "jndi": return new InitialContext().lookup("rmi://127.0.0.1:" + rmiPort + "/x") instanceof Registry;
            default: resp.sendError(404); return null;
        }
    }

    /**
     * The name is resolved without normalizing, so ".." parts reach the sink call exactly as
     * written.
     */
    private static Path file(String name) {
        return dir.resolve(name);
    }

    /** The first column of every row the query gives, or "error". */
    private static String query(String sql) {
        try (Statement s = db.createStatement()) {
            StringBuilder names = new StringBuilder();
            try (ResultSet rows = s.executeQuery(sql)) {
                while (rows.next()) {
                    names.append(names.length() > 0 ? " " : "").append(rows.getString(1));
                }
            }
            return names.toString();
        } catch (SQLException e) {
            return "error";
        }
    }

    /** Counts a SpEL evaluation. */
    public static int evaluate() {
        return ++evaluations;
    }

    /** The number of entries a JNDI search finds, by a filter String or by matching Attributes. */
    private static int ldapSearch(Object filter) throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + ldapPort + "/dc=example,dc=com");
        InitialDirContext context = new InitialDirContext(env);
        int found = 0;
        NamingEnumeration<?> results = filter instanceof String ? context.search("", (String) filter,
                new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false))
                : context.search("", (Attributes) filter);
        for (; results.hasMore(); found++) {
            results.next();
        }
        context.close();
        return found;
    }

    /**
     * Package-private so the tests can read bytes the same way. It closes the stream it is given
     * and reads in 4 KB chunks until read returns -1.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = input.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
