/*
 * Keeps a certificate for one domain current through ACME with the HTTP-01 challenge, and stores
 * the key and chain in a keystore file. A background thread started by start runs scan, which
 * looks in the keystore for an entry whose subject is CN=domain and either schedules the next
 * check or calls renew. renew loads or creates an account key, orders the certificate, and answers
 * each authorization through a short-lived HttpServer. completeChallenge then signs a CSR with a
 * domain key and writes a new keystore. The loop thread and callers of check, update and startstop
 * share nextScan and State, while Config fills its public fields from a properties file by
 * reflection.
 */
package de.elbevia.picapport.security.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.elbevia.picapport.KeyValueList;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import net.brarara.util.GenLog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;
import org.shredzone.acme4j.util.CSRBuilder;
import org.shredzone.acme4j.util.KeyPairUtils;

/**
 * Obtains and renews a Let's Encrypt certificate for a domain using the HTTP-01 challenge
 * and stores it in a keystore.
 */
@SuppressWarnings("restriction")
public class LetsEncryptService {

  /**
   * Uses format-string methods; the nested Configuration and Utils classes log through it as well.
   */
  public static final Logger log4j = LogManager.getFormatterLogger(LetsEncryptService.class);

  private final File serviceDirectory;
  /**
   * Both key files have fixed names inside serviceDirectory: the first holds the ACME account key,
   * the second the key whose public part goes into the CSR and whose private part goes into the
   * keystore.
   */
  private final File serviceKeyPairFile;
  private final File keystoreFile;
  private final File domainKeyPairFile;
  private final String keyStoreType;
  /**
   * Used both as the keystore password and as the password of the key entry written in
   * completeChallenge.
   */
  private final char[] keystorePass;
  private final String domain;
  private final int challengeHttpServerPort;
  private final Config config;
  /**
   * Non-null while the loop runs; the loop's finally block resets it to null, and stop polls for
   * that.
   */
  private volatile Thread thread = null;
  /**
   * Epoch millis of the next planned scan, written by scan and renew and read by getNextDelay; its
   * initial 0 makes the first wait 1 ms.
   */
  private volatile long nextScan = 0;
  private final boolean staging;
  private static final String URL_STAGING = "acme://letsencrypt.org/staging";
  private static final String URL_PRODUCTION = "acme://letsencrypt.org";
  /**
   * Holds the last challenge server; startWebServer replaces it for each authorization, and
   * renew's finally block stops it.
   */
  private HttpServer httpServer;
  private final Runnable onComplete;
  private final State state;
  /**
   * Set by the first constructor call; any later construction throws.
   */
  private static volatile LetsEncryptService instance = null;

  /**
   *
   * @param serviceDirectory directory with service data like configuration and keypairs
   * @param keystoreFile file with keystore
   * @param keyStoreType type of the keystore
   * @param keystorePass password of the keystore
   * @param domain domain name registered for letsencrypt service
   * @param challengeHttpServerPort port used for http challenge
   * @param staging true, if staging environment should be used (false for production)
   * @param config configuration
   * @param onComplete task to do on complete
   */
  @SuppressWarnings("SameParameterValue")
  public LetsEncryptService(
      File serviceDirectory,
      File keystoreFile,
      String keyStoreType,
      char[] keystorePass,
      String domain,
      int challengeHttpServerPort,
      boolean staging,
      Config config,
      Runnable onComplete) {
    if (instance == null) {
      instance = this;
    } else {
      throw new RuntimeException("Only one instance of " + getClass().getName() + " allowed.");
    }
    log("initializing");
    this.serviceDirectory = serviceDirectory;
    this.keystoreFile = keystoreFile;
    this.keyStoreType = keyStoreType;
    this.keystorePass = keystorePass;
    this.domain = domain;
    this.challengeHttpServerPort = challengeHttpServerPort;
    this.staging = staging;
    this.config = config;
    this.onComplete = onComplete;
    this.serviceKeyPairFile = new File(serviceDirectory, "service.key");
    this.domainKeyPairFile = new File(serviceDirectory, "domain.key");
    // Created here so that createOrLoadKeyPair can later write the key files into it.
    if (!serviceDirectory.exists()) {
      serviceDirectory.mkdirs();
    }
    state = new State();
  }

  /**
   * Returns null until a LetsEncryptService has been constructed.
   */
  public synchronized static LetsEncryptService getInstance() {
    return instance;
  }

  /**
   * Starts service.
   */
  public void start() {
    start(true);
  }

  @SuppressWarnings("WeakerAccess")
  public void start(final boolean scanOnStart) {
    log("starting service");
    if (thread == null) {
      thread = new Thread(new Runnable() {
        @Override
        public void run() {
          // False only on the first pass when called from update, which has just renewed and set
          // nextScan itself.
          boolean doScan = scanOnStart;
          try {
            while (true) {
              if (doScan) {
                log("scanning");
                scan();
              }
              doScan = true;
              long nextDelay = getNextDelay();
              state.nextUpdate = System.currentTimeMillis() + nextDelay;
              log("waiting before " + new Date(System.currentTimeMillis() + nextDelay));
              // stop interrupts this sleep, and the resulting InterruptedException leaves the
              // loop.
              Thread.sleep(nextDelay);
            }
          } catch (InterruptedException e) {
            log("service interrupted");
          } catch (Exception e) {
            error(e, "ERROR");
          } finally {
            // Clearing these lets isRunning and State.isActive report the service as stopped.
            thread = null;
            state.started = 0;
          }
        }
      });
      state.started = System.currentTimeMillis();
      thread.start();
    }
  }

  /**
   * Stops service.
   */
  public void stop() {
    // Interrupts the loop, then polls every 11 ms until the thread field is cleared, waiting at
    // most max(counts) * max(delays); with the defaults that is 10 * 3000 = 30000 ms. It returns
    // after that limit even if the thread is still running.
    if (thread != null) {
      thread.interrupt();
    }
    try {
      long maxWaitUntil = System.currentTimeMillis()
          + Math.max(config.pollChallengeToCompleteCount, config.pollOrderToCompleteCount)
          * Math.max(config.pollChallengeToCompleteDelay, config.pollOrderToCompleteDelay);
      while (thread != null && System.currentTimeMillis() < maxWaitUntil) {
        Thread.sleep(11);
      }
    } catch (InterruptedException e) {
      //ignore
    }
  }

  /**
   * Returns true, if service is running.
   *
   * @return true, if service is running.
   */
  public boolean isRunning() {
    return thread != null;
  }

  private long getNextDelay() {
    // Example: with nextScan 5000 ms ahead it returns 5000, and once nextScan has passed it
    // returns 1.
    return System.currentTimeMillis() > nextScan ? 1 : nextScan - System.currentTimeMillis();
  }

  private long getNextUpdateForCertificate(X509Certificate certificate) {
    long startTime = certificate.getNotBefore().getTime();
    // Places the next update at a fraction of the validity span after notBefore: a 90-day
    // certificate with intervalUpdateInPercent 0.1 gives notBefore + 9 days. The span is
    // multiplied as a float before the cast back to long.
    return startTime + (long) ((certificate.getNotAfter().getTime() - startTime) * config.intervalUpdateInPercent);
  }

  private void scan() {
    try {
      if (keystoreFile.exists()) {
        KeyStore keyStore = Utils.loadKeystore(keystoreFile, keystorePass);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
          X509Certificate entry = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
          // Compares the whole subject DN case-insensitively with "CN=" + domain, so a subject
          // with extra components does not match.
          if (("CN=" + domain).equalsIgnoreCase(entry.getSubjectDN().getName())) {
            // A certificate lacking either date is treated as due, and the search continues with
            // the next alias.
            if (entry.getNotBefore() == null || entry.getNotAfter() == null) {
              log("certificate expired." + entry.getNotBefore() + "-" + entry.getNotAfter(), "UPDATE");
            } else {
              long notBefore = entry.getNotBefore().getTime();
              long notAfter = entry.getNotAfter().getTime();
              long nextUpdate = getNextUpdateForCertificate(entry);
              // Keeps the certificate if now is before both nextUpdate and notAfter, or if it was
              // issued less than 24 hours ago. With intervalUpdateInPercent 0, nextUpdate equals
              // notBefore, so without the one-day rule every scan would renew.
              if ((System.currentTimeMillis() < nextUpdate && System.currentTimeMillis() < notAfter)
                  || (System.currentTimeMillis() - notBefore) < 1000L * 60 * 60 * 24) {
                nextScan = nextUpdate;
                log("valid certificate found. No renew necessary.", "OK");
                // Returning here skips renew; nextScan now points at the planned update.
                return;
              } else {
                log("certificate expired." + entry.getNotBefore() + "-" + entry.getNotAfter(), "UPDATE");
              }
            }
          }
        }
        // Reached when no alias matched or every matching certificate was due.
        log("no matched entries in keystore found", "UPDATE");
      } else {
        log("no keystore found", "UPDATE");
      }
    } catch (Exception e) {
      // A keystore that cannot be read is logged and then treated like a missing one, so renew
      // still runs.
      error(e);
    }
    renew();
  }

  private void log(String msg) {
    log(msg, null);
  }

  /**
   * Always logs at debug level. With a tag ("UPDATE", "OK" or "ERROR") it also overwrites
   * state.lastState, which State and addToKeyValueList display, and passes the message to GenLog.
   */
  private void log(String msg, String toKeyValueList) {
    log4j.debug(msg);
    if (toKeyValueList != null) {
      state.lastState = toKeyValueList + ": " + msg;
      GenLog.dumpFormattedMessage(getClass().getName() + ":: " + toKeyValueList + ": " + msg);
    }
  }

  private void error(Exception e) {
    error(e, null);
  }

  /**
   * With the tag "ERROR", lastState begins with "ERROR: ", which addToKeyValueList marks with
   * PACLASS_RED.
   */
  private void error(Exception e, String toKeyValueList) {
    log4j.error(e.toString(), e);
    if (toKeyValueList != null) {
      state.lastState = toKeyValueList + ": " + e.toString();
      GenLog.dumpErrorMessage(getClass().getName() + ":: " + toKeyValueList + ": " + e.toString());
    }
  }

  /**
   * Errors never propagate: any exception from account, order, challenge or keystore steps is
   * logged and schedules a retry. The challenge server is stopped in every case.
   */
  private void renew() {
    try {
      // Recorded at the start, so lastUpdate reflects the attempt even when it fails.
      state.lastUpdate = System.currentTimeMillis();
      log("starting renew", "UPDATE");
      log("loading/creating service keypair");
      KeyPair serviceKeyPair = Utils.createOrLoadKeyPair(serviceKeyPairFile, config.keySize);
      log("creating session");
      // The staging flag selects which of the two ACME server URIs the session talks to.
      Session session = new Session((staging ? URL_STAGING : URL_PRODUCTION));
      log("creating account");
      Account account =
          new AccountBuilder()
              .agreeToTermsOfService()
              .useKeyPair(serviceKeyPair)
              .create(session);
      log("creating order");
      Order order = account.newOrder().domains(domain).create();
      // Authorizations are handled one after another; the first exception aborts the whole
      // renewal.
      for (Authorization auth : order.getAuthorizations()) {
        authorize(auth);
      }
      log("challenge accepted", "UPDATE");

      X509Certificate certificate = completeChallenge(order);

      // Runs after the new keystore has been saved by completeChallenge.
      if (onComplete != null) {
        onComplete.run();
      }
      log("challenge has been completed", "OK");

      // Schedules the next scan from the freshly issued certificate's validity span.
      nextScan = getNextUpdateForCertificate(certificate);

    } catch (Exception e) {
      error(e, "ERROR");
      // With the default "12h" this retries 43200000 ms later.
      nextScan = System.currentTimeMillis() + config.delayToNextTryingIfError;
    } finally {
      // The field keeps the stopped server, so the next startWebServer stops it again and waits
      // delayBeforeRestartChallengeHttpServer before binding.
      if (httpServer != null) {
        log("stopping http server");
        httpServer.stop(0);
      }
    }
  }

  private void authorize(Authorization auth) throws IOException, AcmeException, InterruptedException {
    log("authorization for domain " + auth.getIdentifier().getDomain());

    // The authorization is already valid. No need to process a challenge.
    if (auth.getStatus() == Status.VALID) {
      log("The authorization is already valid. No need to process a challenge.");
      return;
    }

    // Find the desired challenge and prepare it.
    log("finding Http01Challenge");
    // Selects the challenge of type "http-01"; the cast relies on that type.
    Http01Challenge challenge = (Http01Challenge) auth.findChallenge("http-01");
    if (challenge.getStatus() == Status.VALID) {
      log("The challenge is already valid. No need to process a challenge.");
      return;
    }

    log("starting challenge", "UPDATE");

    // The server must already be listening when trigger tells the CA to fetch the token.
    startWebServer(auth.getIdentifier().getDomain(), challenge);

    log("trigger the challenge");
    try {
      // A trigger failure is only logged; the polling below decides whether the authorization
      // passed.
      challenge.trigger();
    } catch (AcmeException e) {
      error(e);
    }


    // Wait for the challenge to be verified.
    log("poll for the challenge to complete");
    int count = 0;
    // Polls up to pollChallengeToCompleteCount times, sleeping pollChallengeToCompleteDelay before
    // each update (about 30 s with the defaults). INVALID throws immediately with the server's
    // error, and a status that is still not VALID afterwards also throws.
    while (challenge.getStatus() != Status.VALID && count < config.pollChallengeToCompleteCount) {
      if (challenge.getStatus() == Status.INVALID) {
        throw new AcmeException("challenge failed: " + challenge.getError());
      }
      Thread.sleep(config.pollChallengeToCompleteDelay);
      challenge.update();
      count++;
    }
    if (challenge.getStatus() != Status.VALID) {
      throw new AcmeException("failed to pass the challenge for domain");
    }

  }

  private void startWebServer(String domain, Http01Challenge challenge) throws IOException, InterruptedException {
    if (httpServer != null) {
      log("stopping old http server");
      httpServer.stop(0);
      // Pauses so the previous server can release the port before it is bound again.
      Thread.sleep(config.delayBeforeRestartChallengeHttpServer);
    }
    log("initializing new http server");
    // Binds all interfaces on the configured port; a backlog of 0 means the system default.
    httpServer = HttpServer.create(new InetSocketAddress(challengeHttpServerPort), 0);
    log("http server started on " + httpServer.getAddress());
    // Only the path ending in this challenge's token is served, and the handler answers any
    // request method with status 200 and the key authorization string.
    httpServer.createContext("/.well-known/acme-challenge/" + challenge.getToken(),
        new HttpHandler() {
          @Override
          public void handle(HttpExchange httpExchange) throws IOException {
            log("request on http server: " + httpExchange);
            httpExchange.sendResponseHeaders(200, challenge.getAuthorization().length());
            try (OutputStream os = httpExchange.getResponseBody()) {
              os.write(challenge.getAuthorization().getBytes());
            }
          }
        });
    httpServer.setExecutor(null); // creates a default executor
    log("starting http server");
    httpServer.start();
  }

  private X509Certificate completeChallenge(Order order) throws IOException, NoSuchAlgorithmException, AcmeException, InterruptedException, KeyStoreException, CertificateException {
    log("compliting challenge");

    // Generate a CSR for the domain, and sign it with the domain key pair.
    log("creating/loading domain keypair");
    // The domain key is reused across renewals unless its file is missing or unreadable.
    KeyPair domainKey = Utils.createOrLoadKeyPair(domainKeyPairFile, config.keySize);
    CSRBuilder csrb = new CSRBuilder();
    csrb.addDomains(domain);
    csrb.sign(domainKey);

    // Order the certificate
    log("start order");
    // Finalizes the order with the DER-encoded CSR.
    order.execute(csrb.getEncoded());

    // Wait for the order to complete
    log("poll for the order to complete");
    int count = 0;
    // Uses the same polling scheme as authorize, with pollOrderToCompleteCount and
    // pollOrderToCompleteDelay.
    while (order.getStatus() != Status.VALID && count < config.pollOrderToCompleteCount) {
      // Got an error?
      if (order.getStatus() == Status.INVALID) {
        throw new AcmeException("order failed");
      }
      // Wait for a few seconds
      Thread.sleep(config.pollOrderToCompleteDelay);
      // Then update the status
      order.update();
      count++;
    }
    log("order has been completed");

    // Get the certificate
    log("download certificate");
    order.getCertificate().download();

    X509Certificate cert = order.getCertificate().getCertificate();
    X509Certificate[] chain = order.getCertificate().getCertificateChain().toArray(new X509Certificate[]{});
    // The entry chain places the leaf certificate first, followed by each element of the
    // downloaded chain in order; a chain of 2 gives an array of 3.
    X509Certificate[] allCerts = new X509Certificate[chain.length + 1];
    allCerts[0] = cert;
    System.arraycopy(chain, 0, allCerts, 1, chain.length);


    log("creating new keystore");
    // Builds a fresh empty keystore, so the saved file ends up holding only this one entry under
    // the alias domain, replacing the old contents.
    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
    keyStore.load(null);
    keyStore.setKeyEntry(domain, domainKey.getPrivate(), keystorePass, allCerts);
    Utils.saveKeystore(keystoreFile, keyStore, keystorePass);

    return cert;
  }

  public State getState() {
    return state;
  }

  /*
  Actions. Should run in separate threads to avoid blocking.
   */

  /**
   * Checks server and continue normal work. Don't start server if server not running.
   */
  public void check() {
    // If running, restarts the loop, which scans at once on its own thread; otherwise it scans
    // synchronously in the caller's thread, which may renew.
    if (isRunning()) {
      stop();
      start();
    } else {
      scan();
    }
  }

  /**
   * Forces a renewal whether or not the certificate is due; the restart skips the first scan
   * because renew has already set nextScan.
   */
  public void update() {
    if (isRunning()) {
      stop();
      renew();
      start(false);
    } else {
      renew();
    }
  }

  public void startstop() {
    if (isRunning()) {
      stop();
    } else {
      start();
    }
  }

  /**
   * Fills the list from State; activeSince is a timestamp only while the loop runs, and a
   * lastState starting with "error" (any case) gets PACLASS_RED.
   */
  public void addToKeyValueList(KeyValueList kvl) {
    State state = getState();
    kvl.add("letsencrypt.status", "initialized");
    kvl.add("letsencrypt.domain", state.getDomain());
    kvl.addLink("letsencrypt.domaincheck.url", "https://tools.letsdebug.net/cert-search?m=domain&q=" + state.getDomain());
    kvl.add("letsencrypt.httpChallengePort", state.getHttpChallengePort());
    if (state.isActive()) {
      kvl.addTimestamp("letsencrypt.activeSince", state.getStarted());
    } else {
      kvl.add("letsencrypt.activeSince", "not active");
    }
    String laststate = state.getLastState();
    final KeyValueList.KeyValueEntry kvelaststate = kvl.add("letsencrypt.laststate", laststate);
    kvelaststate.setPaClass(laststate.toLowerCase().startsWith("error") ? KeyValueList.PACLASS_RED : null);
    kvl.addTimestamp("letsencrypt.lastUpdate", state.getLastUpdate());
    kvl.addTimestamp("letsencrypt.nextUpdate", state.getNextUpdate());
  }

  /**
   * Defaults that load can override by field name. intervalUpdateInPercent is a fraction, so 0.1
   * means 10 % of the validity span.
   */
  public static class Config extends Configuration {

    /////////////////////////////////////////////////////
    // key/interval
    // float, long, int, String (long as interval)
    // for interval: {y}*{M}*{w}*{d}*{h}{m}{s}
    ////////////////////////////////////////////////////
    public float intervalUpdateInPercent = 0.1f;
    /**
     * RSA size in bits for both the account key and the domain key.
     */
    public int keySize = 3072;
    public long delayBeforeRestartChallengeHttpServer = 1000L;
    public int pollChallengeToCompleteCount = 10;
    public long pollChallengeToCompleteDelay = 3000L;
    public int pollOrderToCompleteCount = 10;
    public long pollOrderToCompleteDelay = 3000L;
    /**
     * The TypeInterval mark makes load parse this field with toInterval; "12h" becomes 12 *
     * 3600000 = 43200000 ms.
     */
    @Configuration.TypeInterval
    public long delayToNextTryingIfError = Config.toInterval("12h");
  }

  /**
   * Inner class, so domain, port and isActive are read live from the enclosing service. The loop
   * thread and renew write its timing fields.
   */
  public class State {

    private long started = 0;
    private long lastUpdate = 0;
    private long nextUpdate = 0;
    private String lastState = "ok";

    public long getStarted() {
      return started;
    }

    public long getLastUpdate() {
      return lastUpdate;
    }

    public long getNextUpdate() {
      return nextUpdate;
    }

    public boolean isActive() {
      return isRunning();
    }

    public String getDomain() {
      return domain;
    }

    public int getHttpChallengePort() {
      return challengeHttpServerPort;
    }

    public String getLastState() {
      return lastState;
    }

    @Override
    public String toString() {
      // A time of 0 is printed as "unknown"; started is shown only while the loop runs.
      DateFormat dateFormat = DateFormat.getDateTimeInstance();
      StringBuffer buffer = new StringBuffer();
      buffer.append("Let's Encrypt Service").append("\n");
      buffer.append("\tDomain: ").append(getDomain()).append("\n");
      buffer.append("\tHttp challenge port: ").append(getHttpChallengePort()).append("\n");
      if (isActive()) {
        buffer.append("\tActive since: " + dateFormat.format(started)).append("\n");
      } else {
        buffer.append("\tNot active").append("\n");
      }
      buffer.append("\tState: ").append(lastState).append("\n");
      buffer.append("\tLast update: ").append(lastUpdate == 0 ? "unknown" : dateFormat.format(lastUpdate)).append("\n");
      buffer.append("\tNext update: ").append(nextUpdate == 0 ? "unknown" : dateFormat.format(nextUpdate)).append("\n");

      return buffer.toString();
    }
  }

  public static class Configuration {

    /**
     * Runtime retention lets load find this mark on fields through reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface TypeInterval {

    }

    /**
     * Millisecond value per unit letter. Lookup is case-sensitive, so "m" is minutes and "M" is 30
     * days; a year counts as 365 days.
     */
    public static enum Interval {
      y(1000L * 60 * 60 * 24 * 365),
      M(1000L * 60 * 60 * 24 * 30),
      w(1000L * 60 * 60 * 24 * 7),
      d(1000L * 60 * 60 * 24),
      h(1000L * 60 * 60),
      m(1000L * 60),
      s(1000L);
      public final long multiplicator;

      Interval(long multiplicator) {
        this.multiplicator = multiplicator;
      }
    }

    /**
     * Matches on exact annotation type.
     */
    private boolean containsAnnotation(Annotation[] annotations, Class<? extends Annotation> ann) {
      for (Annotation a : annotations) {
        if (a.annotationType().equals(ann)) {
          return true;
        }
      }
      return false;
    }


    /**
     * A missing file keeps all defaults. Each property key must name a public field of the runtime
     * class; TypeInterval fields go through toInterval and other non-String fields through a
     * PropertyEditor. A key that fails is logged as a warning and skipped, and the rest still
     * load.
     */
    public <T extends Configuration> T load(File file) throws IOException {
      Properties properties = new Properties();
      if (file.exists()) {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), Charset.forName("utf-8"))) {
          properties.load(in);
        }
      }
      for (Object k : properties.keySet()) {
        String key = (String) k;
        Object value = properties.getProperty(key);
        try {
          Field field = getClass().getField(key);
          if (containsAnnotation(field.getAnnotations(), Configuration.TypeInterval.class)) {
            value = Configuration.toInterval((String) value);
          } else if (!field.getType().equals(String.class)) {
            PropertyEditor editor = PropertyEditorManager.findEditor(field.getType());
            editor.setAsText((String) value);
            value = editor.getValue();
          }
          field.set(this, value);
        } catch (Exception e) {
          log4j.warn(key + " can not be initialized: " + e.toString());
        }
      }
      return (T) this;
    }

    /**
     * Digits accumulate until a unit letter multiplies them; trailing digits without a letter
     * count as milliseconds. "1d2h30" gives 86400000 + 7200000 + 30 = 93600030. Null input, or a
     * letter that is not an Interval constant, returns null.
     */
    public static Long toInterval(String expression) {
      try {
        if (expression == null) {
          return null;
        }
        long value = 0;
        String number = "";
        for (char c : expression.toCharArray()) {
          // c < ':' bounds the range to '0'..'9'; a non-digit seen while no digits are pending,
          // such as a space, is ignored.
          if (c >= '0' && c < ':') {
            number = number + c;
          } else if (number.length() > 0) {
            value = value + Long.parseLong(number) * Interval.valueOf(Character.toString(c)).multiplicator;
            number = "";
          }
        }
        if (number.length() > 0) {
          value = value + Long.parseLong(number);
        }
        return value;
      } catch (Exception e) {
        log4j.error(e.toString(), e);
        return null;
      }
    }

  }

  public static class Utils {

    /**
     * Generates an RSA key pair with the given key size.
     *
     * @param keySize Keysize in bits.
     * @return generated key pair.
     */
    public static KeyPair createKeyPair(final int keySize) throws NoSuchAlgorithmException {
      KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
      keyPairGen.initialize(keySize);
      return keyPairGen.generateKeyPair();
    }


    /**
     * Parses an existing PEM key pair. Any parsing failure, including wrong content, generates a
     * new pair and overwrites the file, and a missing file is created the same way.
     */
    public static KeyPair createOrLoadKeyPair(File file, int keySize) throws IOException, NoSuchAlgorithmException {
      KeyPair keyPair;
      if (file.exists()) {
        try {
          try (FileReader fr = new FileReader(file); PEMParser parser = new PEMParser(fr)) {
            PEMKeyPair pemKeyPair = (PEMKeyPair) parser.readObject();
            keyPair = new JcaPEMKeyConverter().getKeyPair(pemKeyPair);
          }
        } catch (Exception e) {
          log4j.error(e.toString(), e);
          //in case of any exception or wrong file content regenerate it
          keyPair = createKeyPair(keySize);
          try (FileWriter fw = new FileWriter(file)) {
            KeyPairUtils.writeKeyPair(keyPair, fw);
          }
        }
      } else {
        keyPair = createKeyPair(keySize);
        try (FileWriter fw = new FileWriter(file)) {
          KeyPairUtils.writeKeyPair(keyPair, fw);
        }
      }
      return keyPair;
    }

    public static KeyStore loadKeystore(File file, char[] pass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
      // Always opens the file as JKS, whatever keyStoreType completeChallenge used to create it.
      KeyStore store = KeyStore.getInstance("JKS");
      try (FileInputStream in = new FileInputStream(file)) {
        store.load(in, pass);
      }
      return store;
    }

    public static void saveKeystore(File file, KeyStore store, char[] pass) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
      // Truncates and rewrites the whole file.
      try (FileOutputStream out = new FileOutputStream(file)) {
        store.store(out, pass);
      }
    }
  }
}
