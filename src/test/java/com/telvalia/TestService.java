/*
 * Builds the single context when the class first loads and gives the tests shortcuts to its beans,
 * SQL and polling. The static initializer keeps a strict order. It starts InvoiceServer on the
 * port of the configured invoiceurl, seeds rows over plain JDBC because SqlServer does not exist
 * yet, posts the waiting ticket to that server, and only then starts the context, whose beans find
 * those rows. bean, query and run all use that context, so every test shares one database.
 */
package com.telvalia;

import com.af.plugins.RestTools;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.ResourceHelper;

import invoice.InvoiceServer;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The one Spring context of the tests, from applicationContext.xml, with the invoice stand-in and the rows the start-up jobs read. */
public class TestService {

    /**
     * Read from invoiceurl in config.json. Its port also sets where InvoiceServer listens.
     */
    public static final String INVOICE_URL;

    /** t_eticket row waiting for its state, seeded before the context starts */
    public static final int POLLED_ETICKET_ID;

    public static final ClassPathXmlApplicationContext CONTEXT;

    static {
        try {
            INVOICE_URL = new JSONObject(ResourceHelper.getString("config.json")).getString("invoiceurl");
            new InvoiceServer(URI.create(INVOICE_URL).getPort()).start();
            Properties hibernate = new Properties();
            hibernate.load(TestService.class.getResourceAsStream("/hibernate.properties"));
            // Connects to the database URL from hibernate.properties as user sa, outside the
            // context that does not exist yet.
            try (Connection connection = DriverManager.getConnection(hibernate.getProperty("hibernate.connection.url"), "sa", "");
                 Statement statement = connection.createStatement()) {
                // The generated key of this waiting ticket becomes POLLED_ETICKET_ID, which
                // QnInvoiceTest waits on.
                statement.executeUpdate("insert into t_eticket (f_buy_name, f_bill_state) values ('轮询', '等待查询')", Statement.RETURN_GENERATED_KEYS);
                ResultSet keys = statement.getGeneratedKeys();
                keys.next();
                POLLED_ETICKET_ID = keys.getInt(1);
                // File 9001 now names '新抄表员', while its plans still name '旧抄表员'. File 9002 already
                // matches. TimingJobTest checks that only the unread 9001 plan changes.
                statement.executeUpdate("insert into t_userfiles (f_userfiles_id, f_inputtor) values (9001, '新抄表员'), (9002, '甲')");
                statement.executeUpdate("insert into t_handplan (f_userfiles_id, f_inputtor, f_meter_state) values"
                        + " (9001, '旧抄表员', '未抄表'), (9001, '旧抄表员', '已抄表'), (9002, '甲', '未抄表')");
            }
            // Sends the waiting ticket's id to the invoice server before the context starts.
            RestTools.post(INVOICE_URL + "/invoice/rs/logic/YYGetInvoice", new JSONObject().put("eticket_id", POLLED_ETICKET_ID));
            CONTEXT = new ClassPathXmlApplicationContext("applicationContext.xml");
        } catch (Exception e) {
            // Any failure stops the class from loading. Later uses of TestService then fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Looks the bean up by type, which fails if the context has no bean of that type or more than
     * one.
     */
    public static <T> T bean(Class<T> type) {
        return CONTEXT.getBean(type);
    }

    public static JSONArray query(String sql) {
        return bean(SqlServer.class).query(sql);
    }

    public static int run(String sql) {
        return bean(SqlServer.class).run(sql);
    }

    /** Waits for work on the pools, polling with a deadline. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The 20-second limit counts from the call. The condition is checked first, so one that
        // already holds returns at once, and between checks the thread sleeps 100 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not done within 20 s");
            }
            Thread.sleep(100);
        }
    }
}
