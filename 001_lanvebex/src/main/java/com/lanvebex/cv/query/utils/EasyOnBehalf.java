/*
 * Logs a fixed technical user into passport-protected services and caches the resulting session
 * cookies per API key and service URL. Pod settings are read once from conf/system.properties
 * under the catalina.base directory. The pod's secret arrives over JMS: a request goes to a
 * passport queue, and a listener on a durable topic subscription stores the text reply in a shared
 * static reference. A login first asks passport for a ticket carrying the pod id and secret, then
 * opens the returned x3ds_reauth_url with a cookie-collecting client. If passport rejects the
 * ticket request, a new secret is requested and the login is retried once.
 */
package com.lanvebex.cv.query.utils;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;
import jakarta.jms.TopicSubscriber;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.InitialContext;

import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;

/**
 * Everything that matters is static, so all instances share the settings, the secret, the JMS
 * objects and the cookie cache; an instance adds only its logger.
 */
public class EasyOnBehalf {
    /**
     * Environment values are read when the fields initialise, and file values are read in the
     * constructor, so an Infos object never changes after it is built.
     */
    private static class Infos {
        // System properties keys
        private static final String PROPERTY_MSG_URL = "messaging.url";
        private static final String PROPERTY_MSG_VERSION = "messaging.factory";
        private static final String PROPERTY_MSG_SERVICE = "messaging.username";
        private static final String PROPERTY_MSG_KEY = "messaging.password";
        private static final String PROPERTY_MSG_PODID = "messaging.pod.id";
        // Infos
        public final String passURL = System.getenv("PASSPORT_URL"); // passport URL
        /**
         * Joined with podId as "podName.podId" to form messagingServiceId, which names both the
         * JMS client ID and the reply topic.
         */
        public final String podName = System.getenv("PodDefinitionName");  // MUST be this EXACT name (case matches!)
        public final String podId;
        public final String messagingUrl;
        public final String messagingService;
        public final String messagingSecKey;
        public final String messagingFactory;
        public final String messagingServiceId;

        /**
         * Any failure, including a missing file or an unset catalina.base, is wrapped in
         * OnBehalfException; a key absent from the file leaves its field null, since getProperty
         * returns null.
         */
        private Infos (Logger logger) throws OnBehalfException {
            // Retrieve config files
            File conf = new File(System.getProperty("catalina.base"), "conf");
            File system = new File(conf, "system.properties");
            try (InputStream in = new FileInputStream(system)) {
                Properties configs = new Properties();
                configs.load(in);
                podId = configs.getProperty(PROPERTY_MSG_PODID);
                messagingUrl = configs.getProperty(PROPERTY_MSG_URL);
                messagingService = configs.getProperty(PROPERTY_MSG_SERVICE);
                messagingSecKey = configs.getProperty(PROPERTY_MSG_KEY);
                messagingFactory = configs.getProperty(PROPERTY_MSG_VERSION);
                // If the environment variable is unset, string concatenation gives "null."
                // followed by the pod id.
                messagingServiceId = podName + "." + podId;
            } catch (Exception e) {
                throw new OnBehalfException(e);
            }
        }
    }

    // Static infos about the current pod
    private static Infos INFOS = null;
    // Pod secret key received using service messaging bus
    private static AtomicReference<String> secretKey = new AtomicReference<String>(null);
    /**
     * Starts at -1 so the elapsed-time check lets the first secret request through; it is set only
     * after a send succeeds.
     */
    private static long timeOfLastSecretRequest = -1L;
    /**
     * Throttle on how frequently to request a new secret from passport
     */
    public static final long INTERVAL_BETWEEN_SECRET_REQS_MS = 1000L * 60L * 5L; // 5 minutes
    /**
     * Number of consecutive login failures to the same key after which we sleep before failing
     */
    public static final long MAX_LOGIN_FAILURES = 3L;
    /**
     * Applies from the fourth consecutive failure on, because the check is strictly greater than
     * MAX_LOGIN_FAILURES.
     */
    public static final long SLEEP_WHEN_TOO_MANY_LOGIN_FAILURES = 1000L * 5L; // 5 seconds
    // Static maintained JMS objects for service messaging
    private static Connection msgBusConnection = null;
    private static Session msgBusSession = null;
    private static TopicSubscriber subscriber = null;
    /**
     * Serialises the teardown and rebuild of msgBusConnection, msgBusSession and subscriber so two
     * threads cannot interleave them.
     */
    private static final Object MSG_BUS_LOCK = new Object();
    public static final String SGI_ADMIN_USER = "svc_SGI_CloudUser";

    //
    // Members
    //
    private Logger logger;
    public final String user = SGI_ADMIN_USER;

    //
    // Maintained logged in sessions (in a non-expiring cache !!)
    private static ConcurrentHashMap<String, CookieStore> cookieStores = new ConcurrentHashMap<String, CookieStore>();
    /**
     * Holds one monitor per cache id: logins for the same id run one at a time while different ids
     * proceed in parallel. Entries are never removed.
     */
    private static ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<String, Object>();

    //
    // Other
    //
    private static ConcurrentHashMap<String, Integer> consecutiveLoginFailures = new ConcurrentHashMap<String, Integer>();

    //
    // Method to log in for services not managed by us
    //
    public CookieStore getCookieStore(String serviceApiKey, String serviceUrl, boolean forceNew) throws OnBehalfException {
        // The id is the API key directly followed by the URL; serviceApiKey serves only as part of
        // this cache key, since the login itself uses the pod's id and secret.
        String id = serviceApiKey + serviceUrl;
        // The lock object is created once per id and never replaced, so every thread that calls
        // get for that id synchronises on the same monitor.
        locks.computeIfAbsent(id, (String k) -> new Object());
        synchronized (locks.get(id)) {
            // forceNew bypasses the cached store. A successful login replaces the entry, and a
            // failed one leaves the old entry in place.
            if (cookieStores.containsKey(id) && !forceNew) {
                logger.trace("Returning existing cookie store");
                return cookieStores.get(id);
            }
            try {
                // Login
                List<Cookie> cookies = loginOnBehalf(serviceUrl, id);
                // Add cookies to local cookieStore for the target service
                CookieStore cookieStore = new BasicCookieStore();
                // The cookies are copied into a fresh store because the store filled during login
                // belongs to an HTTP client that is closed once login returns.
                cookies.forEach(cookieStore::addCookie);
                cookieStores.put(id, cookieStore);
                return cookieStore;
            } catch (IOException e) {
                // Only IOException is wrapped here; an OnBehalfException thrown by the login
                // passes through unchanged.
                throw new OnBehalfException(e);
            }
        }
    }

    //
    // Constructor
    //
    public EasyOnBehalf(Logger logger) throws OnBehalfException {
        this.logger = logger;

        // Load Infos statically once
        synchronized (EasyOnBehalf.class) {
            // Done under the class lock so only one thread builds Infos. If the build throws,
            // INFOS stays null and the next construction tries again.
            if (INFOS == null) {
                INFOS = new Infos(this.logger);
            }

            // Load objects statically once
            if (secretKey.get() == null) {
                // Runs only while no secret is held. It blocks this constructor until passport
                // replies, then later instances skip messaging setup.
                reloadMsgObjects(true);
            }
        }

    }

    /**
     * Closes any previous JMS objects, logging and ignoring each close failure, then rebuilds
     * them. When blockWaitForKey is true it also requests a secret and waits for it. Any setup
     * failure is wrapped in OnBehalfException.
     */
    private void reloadMsgObjects(boolean blockWaitForKey)  throws OnBehalfException {
        synchronized (MSG_BUS_LOCK) {
        // Remove the previous durable subscription before closing the others
        try {
            if (subscriber != null && msgBusSession != null) {
                subscriber.close();
                // The subscriber is closed first because JMS does not allow a durable subscription
                // to be unsubscribed while a consumer is still open on it.
                msgBusSession.unsubscribe("EasyOnBehalf");
            }
        } catch (Exception e) {
            logger.error("Failed removing durable subscription : ", e);
        }
        // Close the others
        try {
            if (msgBusConnection != null) {
                msgBusConnection.close();
            }
        } catch (Exception e) {
            logger.error("Failed closing connection : ", e);
        }
        try {
            if (msgBusSession != null) {
                msgBusSession.close();
            }
        } catch (Exception e) {
            logger.error("Failed closing session : ", e);
        }
        try {
            if (subscriber != null) {
                subscriber.close();
            }
        } catch (Exception e) {
            logger.error("Failed closing subscriber : ", e);
        }

        Hashtable<String, String> env = new Hashtable<String, String>();
        // JNDI settings come from the messaging.factory and messaging.url properties.
        env.put("java.naming.factory.initial", INFOS.messagingFactory);
        env.put("java.naming.provider.url", INFOS.messagingUrl);
        InitialContext ic;
        try {
            ic = new InitialContext(env);
            ConnectionFactory cf = (ConnectionFactory) ic.lookup("ConnectionFactory");
            //
            // Create connection
            msgBusConnection = cf.createConnection(INFOS.messagingService, INFOS.messagingSecKey);
            // A random UUID gives each rebuild a distinct client ID, and the durable subscription
            // named "EasyOnBehalf" is bound to that client ID.
            String clientId = INFOS.messagingServiceId + ".EasyOnBehalf." + UUID.randomUUID();
            msgBusConnection.setClientID(clientId);
            msgBusConnection.start();
            msgBusConnection.setExceptionListener(e -> logger.error("Message bus connection lost: ", e));
            //
            // Create session and topic (observable queue) and subscribe to that queue
            msgBusSession = msgBusConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The topic name ends with the service id, so each pod listens only for replies
            // addressed to it.
            Topic recvTopic = msgBusSession.createTopic("PASSPORT.secret.response." + INFOS.messagingServiceId);
            subscriber = msgBusSession.createDurableSubscriber(recvTopic, "EasyOnBehalf");
            // A new receiver is created on each rebuild, so its keyReceived flag starts false and
            // only a reply on this subscription can satisfy the wait below.
            ServiceSecKeyReceiver keyReceiver = new ServiceSecKeyReceiver();
            subscriber.setMessageListener(keyReceiver);
            // Request secret to passport only when specifically told to
            if (blockWaitForKey) {
                // The listener is attached before the request is sent, so passport's reply is
                // handed to this receiver.
                sendPassportSecretRequest(recvTopic, msgBusSession);
                // Wait for a response, throwing if we do not receive any after some time
                if (!keyReceiver.blockUntilKeyReceived()) {
                    throw new JMSException("Never received a messaging response from passport :( :( !");
                }
            }
        } catch (Exception e) {
            throw new OnBehalfException(e);
        }
        }
    }


    /**
     * Throttle: a request within 300000 ms (5 minutes) of the last one is refused. For example, a
     * retry 60000 ms after a send gives 60000 < 300000 and throws JMSException("Too many
     * requests"), which reloadMsgObjects wraps.
     */
    private synchronized final void sendPassportSecretRequest(Topic recvTopic, Session session)
    throws JMSException, IOException, URISyntaxException {
        // Have we recently sent a request and already received a response ?
        if (System.currentTimeMillis() - timeOfLastSecretRequest < INTERVAL_BETWEEN_SECRET_REQS_MS) {
            logger.warn("Secret has been reset recently (less than {} ms), will not resend, sorry !", INTERVAL_BETWEEN_SECRET_REQS_MS);
            throw new JMSException("Too many requests");
        }
        // Passport is the source on a same-domain basis: extract by removing 'www.' if it's in the url string
        String source = getTenantAgnosticPassportFQDN();
        // Request
        Queue reqQueue = session.createQueue("PASSPORT.secret.request");
        MessageProducer producer = null;
        try {
            producer = session.createProducer(reqQueue);
            // The body is the pod id. Replies go to recvTopic, and JMSXGroupID carries the
            // passport host so requests for one passport domain share a message group.
            TextMessage msg = session.createTextMessage(INFOS.podId);
            msg.setJMSReplyTo(recvTopic);
            msg.setStringProperty("JMSXGroupID", source);
            logger.info("Sending secret request...");
            producer.send(msg);
            timeOfLastSecretRequest = System.currentTimeMillis();
        } finally {
            if (producer != null) {
                producer.close();
            }
        }
    }

    private String getTenantAgnosticPassportFQDN() throws IOException, URISyntaxException {
        String host = new URL(INFOS.passURL).toURI().getHost();
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    // Returns the cookies of the "ticket" login
    private List<Cookie> loginOnBehalf(String serviceUrl, String keyToCache) throws IOException, OnBehalfException {
        logger.info("Will attempt to login to the provided url : {}", serviceUrl);
        return loginOnBehalf(INFOS.passURL, serviceUrl, SGI_ADMIN_USER, INFOS.podId, secretKey.get(), false, keyToCache);
    }

    // Logs onto a service protected by passport
    private List<Cookie> loginOnBehalf(String passportUrl, String serviceUrl, String adminId, String adminPodName, String adminSecret, boolean retried, String keyToCache)
    throws IOException, OnBehalfException {
        // 0) Prepare cookieStore (will hold JSession) to return to service
        CookieStore cstore = new BasicCookieStore();
        // Every cookie set by the ticket and reauth responses lands in cstore, and that store is
        // returned on success.
        try (CloseableHttpClient hc = HttpClientBuilder.create().setDefaultCookieStore(cstore).build()) {
            // 1) Ask passport for a ticket for that url
            // example: <passport>/api/v2/batch/ticket?service=${url}${context}&identifier=SGI_CloudUser -H 'DS-Service-Name: ...' -H 'DS-Service-Secret: ...'
            String reauthUrl = null;
            try {
                // URIBuilder encodes the service and identifier query parameters.
                String durl = passportUrl + "/api/v2/batch/ticket";
                HttpGet getTicket = new HttpGet(new URIBuilder(durl)
                        .addParameter("service", serviceUrl)
                        .addParameter("identifier", adminId)
                        .build());
                // The pod id is sent as the service name and the current secret as the service
                // secret.
                getTicket.addHeader("DS-Service-Name", adminPodName);
                getTicket.addHeader("DS-Service-Secret", adminSecret);
                try (CloseableHttpResponse r = hc.execute(getTicket)) {
                    StatusLine status = r.getStatusLine();
                    // Any error ?
                    if ((status.getStatusCode() != 200 && status.getStatusCode() != 204) || r.getEntity() == null) {
                        throw new OnBehalfException("Received status code '" + status.getStatusCode() + "' when trying to login on '" + durl + "'");
                    } else {
                        // Answer is a json structure containing the 'x3ds_reauth_url'
                        // Make sure to close the stream so the underlying connection gets
                        // returned to the connection pool
                        try (JsonReader reader = Json.createReader(r.getEntity().getContent())) {
                            JsonObject jobj = reader.readObject();
                            if (jobj != null) {
                                // getString throws NullPointerException if the key is absent or
                                // ClassCastException if the value is not a string. Those are not
                                // OnBehalfException, so they skip the retry.
                                reauthUrl = jobj.getString("x3ds_reauth_url");
                            } else {
                                throw new OnBehalfException("Failed to parse answer of passport !");
                            }
                        }
                        if (reauthUrl == null || reauthUrl.isEmpty()) {
                            throw new OnBehalfException("'x3ds_reauth_url' is NULL or empty");
                        }
                    }
                } catch (OnBehalfException onbex) {
                    // Passport failure ! If not retried already, ask for a new secret key and retry ONCE.
                    if (!retried) {
                        logger.warn("Passport login failure, will retry once after asking for new secret ...");
                        // Ask passport for a possibly new key
                        reloadMsgObjects(true);
                        // The recursive call builds its own client and cookie store, and its
                        // cookies are the result; the outer client is closed on return.
                        return loginOnBehalf(passportUrl, serviceUrl, adminId, adminPodName, secretKey.get(), true, keyToCache);
                    } else {
                        throw onbex;
                    }
                }
            } catch (URISyntaxException e) {
                throw new OnBehalfException(e);
            }
            // 2) Query reauthurl to login onto service
            try (CloseableHttpResponse r = hc.execute(new HttpGet(reauthUrl))) {
                StatusLine status = r.getStatusLine();
                // Any error ?
                if (status.getStatusCode() != 200 && status.getStatusCode() != 204) {
                    // First creates the counter at 0, then adds 1. For example, failures 1 to 3
                    // throw at once, while the fourth sees 4 > 3 and sleeps 5000 ms before
                    // throwing.
                    consecutiveLoginFailures.computeIfAbsent(keyToCache, (String k) -> 0);
                    consecutiveLoginFailures.computeIfPresent(keyToCache, (String k, Integer v) -> v + 1);
                    if (consecutiveLoginFailures.get(keyToCache) > MAX_LOGIN_FAILURES) {
                        logger.warn("Too many consecutive login failures ({}) to the same key {}, will sleep {} ms.}", MAX_LOGIN_FAILURES, keyToCache, SLEEP_WHEN_TOO_MANY_LOGIN_FAILURES);
                        try {
                            Thread.sleep(SLEEP_WHEN_TOO_MANY_LOGIN_FAILURES);
                        } catch (InterruptedException e) {
                            logger.warn("Interrupted while sleeping after too many login failures !");
                        }
                    }
                    throw new IOException("Received status code '" + status.getStatusCode() + "' when trying to login on service '" + serviceUrl + "'");
                } else {
                    // Any success resets the counter for this cache id.
                    consecutiveLoginFailures.put(keyToCache, 0);
                    return cstore.getCookies();
                }
            }
        }
    }


    /**
     * Declared as an inner class so it can use the enclosing instance's logger.
     */
    private class ServiceSecKeyReceiver implements MessageListener {
        private static final String UNKNOWN_DEST_NAME = "_UNK_";

        /**
         * Volatile because onMessage writes it on the JMS delivery thread while
         * blockUntilKeyReceived reads it on the waiting thread.
         */
        private volatile boolean keyReceived = false;
        /**
         * Used as a count of one-second sleeps, so the wait can last up to 3000 s, about 50
         * minutes.
         */
        public static final short MAX_WAIT_FOR_KEY_S = 3000;

        @Override
        public void onMessage(Message msg) {
            try {
                // The destination name is worked out only for the log line.
                Destination dest = msg.getJMSDestination();
                String destName;
                if (dest instanceof Topic) {
                    destName = ((Topic)dest).getTopicName();
                } else if (dest instanceof Queue) {
                    destName = ((Queue)dest).getQueueName();
                } else {
                    // Unknown object type for the destination ??
                    destName = UNKNOWN_DEST_NAME;
                }
                logger.info("Received message [destinationName='{}', id='{}', correlationId='{}', type='{}', timestamp='{}']",
                        destName, msg.getJMSMessageID(), msg.getJMSCorrelationID(), msg.getJMSType(), msg.getJMSTimestamp());
                // Passport sends us a text message. Just remember the String as is.
                if (msg instanceof TextMessage) {
                    // Only a TextMessage sets the secret. Its text is stored as is in the static
                    // reference that every instance reads, so other message types are logged and
                    // leave the wait running.
                    EasyOnBehalf.secretKey.set(((TextMessage) msg).getText());
                    keyReceived = true;
                }
            } catch (Exception e) {
                logger.error("An error happened while consuming message: '{}'", e.getMessage(), e);
            }
        }

        /**
         * Returns true as soon as a text reply has been seen, and false only when the tries run
         * out first.
         */
        public boolean blockUntilKeyReceived() {
            // Wait until we receive a message and a key has been received, or
            // for a max of X seconds, so the caller can react by logging or throwing
            int tries = MAX_WAIT_FOR_KEY_S;
            while (!keyReceived && tries > 0) {
                try {
                    Thread.sleep(1000);
                    --tries;
                } catch (InterruptedException e) {
                    logger.error("Interrupted in blockUntilKeyReceived ! ", e);
                }
            }
            return keyReceived;
        }
    }

    /**
     * Wraps either an underlying exception as its cause or a plain message.
     */
    public static class OnBehalfException extends Exception {
        private static final long serialVersionUID = 1L;

        public OnBehalfException(Exception e) {
            super(e);
        }

        public OnBehalfException(String msg) {
            super(msg);
        }
    }



}
