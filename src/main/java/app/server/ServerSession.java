/*
 * Keeps one shared client session for an HTTP service. login posts to the Hello endpoint, reads
 * the server, user and license data, and only then stores the host, port and credentials that
 * every later request builder reuses for Basic authentication. The request helpers put GET
 * parameters in the query string and write POST parameters as a form body before returning the
 * connection. The selected company seeds the lazily built cart and inventory state, which login,
 * logout, resetCaches and a company change discard. Two AsyncTask subclasses load company data and
 * the logo while the caller blocks on their result.
 */
package app.server;

import app.invoice.Cart;
import app.invoice.CompanyInfo;
import app.invoice.InventoryList;
import app.invoice.Party;
import app.invoice.ValueGroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import content.ValueHolder;

import error.StatusCodeException;

import net.pelvera.geniosomobile.PelveraMobile;

import app.util.DateUtils;
import app.util.JsonHelper;
import app.util.StorageUtils;
import app.util.StringUtils;

import entity.FormBody;
import encoding.UrlEncoder;
import params.BasicNameValue;
import exceptions.ServerMessageException;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ServerSession {

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only way to get a
     * session.
     */
    private static ServerSession instance;
    private static String installId;
    private String engineName;
    private String engineVersion;
    /**
     * Server time parsed from the Hello reply; getServerDate returns it outside demo mode.
     */
    private Date timestamp;
    /**
     * Set only by a successful login and cleared by clearCredentials; getCart, getConfig and
     * getOrCreateCart build nothing while it is false.
     */
    private boolean loggedIn;
    private String companyName;
    private String serialNumber;
    private String userFirstName;
    private String userLastName;
    private String userEmail;
    /**
     * Copied from the "MagDettagli" module flag of the license; login overwrites it, and logout
     * leaves it as it was.
     */
    private boolean detailsEnabled;
    private String host;
    private int port;
    private String username;
    private String password;
    private CompanyInfo currentCompany;
    /**
     * Cached after the first loadCompanyLogo call whatever name was asked for; only resetCaches
     * clears it.
     */
    private Bitmap loadedBitmap;
    /**
     * Built on demand from the current company by getConfig and dropped whenever the company,
     * login or logout changes.
     */
    private InventoryList configState;
    /**
     * Built on demand from the current company; getOrCreateCart can replace it, and the same
     * events that drop configState drop it.
     */
    private Cart cart;
    /**
     * Keyed by the name each loaded group reports. translateEntry and loadTypeInfo look up by
     * typeId, so a group is found only when its name equals that id.
     */
    private HashMap<String, ValueGroup> typeInfoCache = new HashMap<String, ValueGroup>();

    /**
     * Private so that getInstance stays the only source of a session.
     */
    private ServerSession() {
    }

    private static String buildApiUrl(String host, int port) {
        return "http://" + host + ":" + port + "/api/";
    }

    /**
     * Passes no format and a negative size, so the URL carries only the id parameter.
     */
    public static String getCompanyImageUrl(String id) {
        return buildCompanyImageUrl(id, null, -1);
    }

    private static String buildBaseUrl(String host, int port) {
        return "http://" + host + ":" + port + "/apps/service/";
    }

    private void clearCompanyCache() {
        currentCompany = null;
    }

    private void clearCredentials() {
        username = null;
        password = null;
        loggedIn = false;
        userFirstName = null;
        userLastName = null;
        userEmail = null;
    }

    /**
     * Reads the remaining members of an object the caller has already opened, and does not close
     * it. Unknown keys are skipped so that the reader stays in step. "DatabaseVersion" is read and
     * discarded.
     */
    private void parseServerInfo(JsonReader reader) throws IOException {
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("EngineName"))
                engineName = JsonHelper.readString(reader);
            else if (name.equals("EngineVersion"))
                engineVersion = JsonHelper.readString(reader);
            else if (name.equals("DatabaseVersion"))
                JsonHelper.readString(reader);
            else if (name.equals("Timestamp"))
                timestamp = JsonHelper.readDateTime(reader);
            else if (name.equals("Utente")) {
                // parseUser loops until the object has no more members, so this inner while runs
                // once before endObject.
                reader.beginObject();
                while (reader.hasNext()) {
                    parseUser(reader);
                }
                reader.endObject();
            } else if (name.equals("Licenza")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    parseLicense(reader);
                }
                reader.endObject();
            } else {
                reader.skipValue();
                continue;
            }
        }
    }

    /**
     * Only "RagioneSociale" and "NumeroSerie" are kept. Every other known key is read with a typed
     * helper and dropped, and "Moduli" descends into parseModules.
     */
    private void parseLicense(JsonReader reader) throws IOException {
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Rivenditore"))
                JsonHelper.readString(reader);
            else if (name.equals("RagioneSociale"))
                companyName = JsonHelper.readString(reader);
            else if (name.equals("PartitaIva") || name.equals("RagioniSocialiLicenze"))
                JsonHelper.readString(reader);
            else if (name.equals("NumeroSerie"))
                serialNumber = JsonHelper.readString(reader);
            else if (name.equals("Sessioni"))
                JsonHelper.readInt(reader);
            else if (name.equals("Mese") || name.equals("Anno") || name.equals("RemainDays"))
                JsonHelper.readInt(reader);
            else if (name.equals("IsValid") || name.equals("IsDemo") || name.equals("IsExpired") || name.equals("IsEmpty"))
                JsonHelper.readBoolean(reader);
            else if (name.equals("Moduli"))
                parseModules(reader);
            else
                reader.skipValue();
        }
    }

    /**
     * Opens and closes the modules object itself, unlike parseUser and parseLicense. Only
     * "MagDettagli" is stored; the other listed flags are read and ignored.
     */
    private void parseModules(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("MagECR") || name.equals("Contabilita") || name.equals("MagFatturaElettronica") || name.equals("MagOrdiniFornitori")
                    || name.equals("MagOrdiniClienti") || name.equals("LicenzeAggiuntive") || name.equals("Divisioni") || name.equals("MagProduzione")
                    || name.equals("Magazzino") || name.equals("MagAgenti") || name.equals("Design"))
                JsonHelper.readBoolean(reader);
            else if (name.equals("MagDettagli"))
                detailsEnabled = JsonHelper.readBoolean(reader);
            else
                reader.skipValue();
        }
        reader.endObject();
    }

    /**
     * Fills the user name and email fields. "Livello" is consumed as a char and not kept.
     */
    private void parseUser(JsonReader reader) throws IOException {
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Nome"))
                userFirstName = JsonHelper.readString(reader);
            else if (name.equals("Cognome"))
                userLastName = JsonHelper.readString(reader);
            else if (name.equals("Email"))
                userEmail = JsonHelper.readString(reader);
            else if (name.equals("Livello"))
                JsonHelper.readChar(reader);
            else
                reader.skipValue();
        }
    }

    /**
     * Returns the cached id, or else the content of the "uid" file, or else a new random UUID that
     * is also written to that file. Later calls therefore return the same id until the file is
     * removed.
     */
    public static String getInstallId(Context context) {
        if (StringUtils.isBlank(installId)) {
            if (StorageUtils.hasFile(context, "uid"))
                installId = StorageUtils.readFile(context, "uid", null);
            // Covers both a missing file and a blank one: either case creates and persists a new
            // id.
            if (StringUtils.isBlank(installId))
                StorageUtils.writeFile(context, "uid", installId = UUID.randomUUID().toString());
        }
        return installId;
    }

    /**
     * String.format prints null fields as "null". Before any login, for example, the result is
     * "<b>null</b><br>null (null)".
     */
    public String getHtmlSummary() {
        return String.format("<b>%s</b><br>%s (%s)", companyName, engineName, engineVersion);
    }

    public String getBaseUrl() {
        return buildBaseUrl(host, port);
    }

    /**
     * Sends no parameters, so openRequest writes no body and leaves doOutput unset.
     */
    public HttpURLConnection openPostConnection(String path) throws IOException {
        return openConnection2(path, "POST", null);
    }

    /**
     * Passes no parameters, so openRequest writes nothing. Setting doOutput here lets the caller
     * open the output stream.
     */
    public HttpURLConnection openPostConnectionWithTimeouts(String path, int connectTimeout, int readTimeout) throws IOException {
        // The callers write the request body themselves.
        HttpURLConnection request = openRequest(path, "POST", null, connectTimeout, readTimeout);
        request.setDoOutput(true);
        return request;
    }

    public HttpURLConnection openConnection2(String path, String method, List<ValueHolder> p) throws IOException {
        return openRequest(path, method, p, -1, -1);
    }

    /**
     * Builds the URL from getBaseUrl(), so the host, port and credentials from the last login
     * apply. Only GET and POST use p: GET puts it in the query string and POST sends it as a form
     * body. Any other method ignores it, and an empty list adds no "?".
     */
    public HttpURLConnection openRequest(String path, String method, List<ValueHolder> p, int connectTimeout, int readTimeout) throws IOException {
        URL url;
        // A GET request with parameters carries them in the query string
        if ("GET".compareToIgnoreCase(method) == 0 && p != null && p.size() > 0)
            url = new URL(getBaseUrl() + // Base URL
                    path + // + path
                    "?" + UrlEncoder.format(p, "UTF-8")); // + additional parameters
        else
            url = new URL(getBaseUrl() + path);

        HttpURLConnection request = (HttpURLConnection) url.openConnection();

        // A negative value selects the 5000 ms default; 0 passes through and, for
        // HttpURLConnection, means no timeout. For example, -1 becomes 5000 and 0 stays 0.
        request.setConnectTimeout(connectTimeout < 0 ? 5000 : connectTimeout);
        request.setReadTimeout(readTimeout < 0 ? 5000 : readTimeout);

        // After logout the credentials are null, and this header then encodes "null:null".
        String auth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), 2); // NO_WRAP
        request.addRequestProperty("Authorization", auth);
        request.setRequestMethod(method);

        // The body is written here, before returning, so the caller receives a connection whose
        // request has already been sent and only needs to read the response.
        if ("POST".compareToIgnoreCase(method) == 0 && p != null && p.size() > 0) {
            FormBody form = new FormBody(p, "UTF-8");


            request.setRequestProperty("content-type", form.getContentType().getValue());
            request.setRequestProperty("content-length", Long.toString(form.getContentLength()));
            request.setDoOutput(true);
            // Getting the output stream opens the connection, so every header must be set above
            // this line.
            OutputStream out = request.getOutputStream();
            form.writeTo(out);
        }
        return request;
    }

    public HttpURLConnection openPostWithParams(String path, List<ValueHolder> p) throws IOException {
        return openRequest(path, "POST", p, -1, -1);
    }

    public HttpURLConnection openPostWithParamsAndTimeouts(String path, List<ValueHolder> p, int connectTimeout, int readTimeout) throws IOException {
        return openRequest(path, "POST", p, connectTimeout, readTimeout);
    }

    /**
     * Drops null entries. An array whose entries are all null leaves an empty list, and
     * openRequest then sends no body, just as it does for a null or empty array.
     */
    public HttpURLConnection openPostWithFilteredParams(String path, ValueHolder[] params) throws IOException {
        if (params == null || params.length == 0)
            return openConnection2(path, "POST", null);

        List<ValueHolder> p = new ArrayList<ValueHolder>();
        for (ValueHolder holder : params) {
            if (holder != null)
                p.add(holder);
        }
        return openConnection2(path, "POST", p);
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public String translate(String typeId, char value, String defaultValue) {

        return translateEntry(typeId, Character.toString(value), defaultValue);
    }

    /**
     * Gives back the caller's fallback resource when the type's group is not cached. loadTypeInfo
     * must run first for a real translation.
     */
    public String translateEntry(String typeId, String code, String resource) {
        if (typeInfoCache.containsKey(typeId))
            return typeInfoCache.get(typeId).getValue(code, resource);
        else
            return resource;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void clearCart() {
        if (cart == null)
            return;
        cart = null;
    }

    public void clearConfig() {
        if (configState == null)
            return;
        configState = null;
    }

    /**
     * Returns false only for the profile and password-reset tags; every other tag is allowed in
     * demo mode.
     */
    public boolean isAvailableInDemo(String tag) {
        return !tag.equals("{ProfiloUtente}") && !tag.equals("UtenteResetPassword");
    }

    public String getVersionFor(String tag) {
        switch (tag) {
            case "CalcolaDocumenti":
            case "{ProfiloUtente}":
            case "CheckAnagraficaPerAgente":
            case "SendMail":
                return "1.4.0.1";
            case "GetProvvigioniProdotto":
            case "GetProdotto":
            case "UtenteResetPassword":
            case "{Cart}":
            case "GetZoomProdotti":
                return "1.4.0.0";
            case "ImportInventario":
            case "{InventoryMagazzino}":
                return "1.5.1.2";
            case "GetEntrate":
                return "1.3.2.7";

        }
        return "1.3.2.3";
    }

    public boolean isVersionSupported(String tag) {
        switch (tag) {
            case "GetProdotto":
            case "{ProfiloUtente}":
            case "{Cart}":
            case "CalcolaDocumenti":
            case "{InventoryMagazzino}":
            case "UtenteResetPassword":
            case "CheckAnagraficaPerAgente":
            case "GetZoomProdotti":
            case "GetProvvigioniProdotto":
            case "SendMail":
            case "GetEntrate":
            case "ImportInventario": {
                return StringUtils.compareNatural(engineVersion, getVersionFor(tag)) >= 0;
            }
        }

        return true;
    }

    /**
     * Both the host and the username must match the demo values; a demo username on another host
     * is not demo mode.
     */
    public boolean isDemo() {
        return StringUtils.compareNullable(host, "demo.example") == 0 &&
                StringUtils.compareNullable(username, "demo") == 0;
    }

    /**
     * Returns at once if the typeId key is cached. Otherwise it posts "GetTypeInfo", and any
     * status other than 200 throws StatusCodeException. The finally block disconnects on success
     * and on failure.
     */
    public void loadTypeInfo(String typeId) throws IOException {
        if (typeInfoCache.containsKey(typeId))
            return;

        ValueHolder[] holders = new ValueHolder[1];
        holders[0] = new BasicNameValue("idType", typeId);

        // If opening or sending fails here, the IOException escapes before the try, so there is no
        // connection to disconnect.
        HttpURLConnection connection = getInstance().openPostWithFilteredParams("GetTypeInfo", holders);

        try {
            // Response Handling
            int code = connection.getResponseCode();
            if (code != 200) {
                String reason = connection.getResponseMessage();
                throw new StatusCodeException(code, reason);
            } else {
                Reader reader = new InputStreamReader(connection.getInputStream(),
                        StringUtils.charsetOf(connection.getContentType()));

                JsonReader lib = new JsonReader(reader);
                JsonHelper.readIsValid(lib);
                ValueGroup group = ValueGroup.read(lib);
                // Stored under the name the reply carries, not under typeId.
                typeInfoCache.put(group.getName(), group);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts "GetAzienda" with the id. A status other than 200 throws; a reply that readResponse
     * rejects returns null instead of throwing. connection starts as null so the finally block can
     * tell whether a request was made.
     */
    public CompanyInfo loadCompany(String id) throws IOException {
        HttpURLConnection connection = null;

        try {
            ValueHolder[] holders = new ValueHolder[1];
            holders[0] = new BasicNameValue("idAzienda", id);
            connection = getInstance().openPostWithFilteredParams("GetAzienda", holders);
            int code = connection.getResponseCode();

            if (code != 200) {
                // Handling Status Code Exception
                String message = connection.getResponseMessage();
                throw new StatusCodeException(code, message);
            } else {
                Reader reader = new InputStreamReader(connection.getInputStream(),
                        StringUtils.charsetOf(connection.getContentType()));
                JsonReader jsonReader = new JsonReader(reader);
                // Called with false as its second argument; when it returns false the method
                // yields null, and fetchCompany passes that null to setCompany.
                if (JsonHelper.readResponse(jsonReader, false))
                    return CompanyInfo.fromJson(jsonReader);
                else
                    return null;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Clears the company and the logo too, so the next loadCompanyLogo call fetches the image
     * again.
     */
    public void resetCaches() {
        currentCompany = null;
        loadedBitmap = null;
        clearCart();
        clearConfig();
    }

    /**
     * Builds a new cart only while logged in, and only when none exists or create is true; only a
     * new cart gets the customer. With an existing cart and create false, the customer argument is
     * ignored. When logged out, the current cart, which may be null, is returned unchanged.
     */
    public Cart getOrCreateCart(Party customer, boolean create) {
        if ((cart == null || create) && isLoggedIn()) {
            if (create)
                clearCart();

            cart = Cart.fromCartData(currentCompany);
            cart.setCustomer(customer);
        }

        return cart;
    }

    /**
     * Throws so that the single session cannot be duplicated through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Lazily creates the shared session on first use.
     */
    public static ServerSession getInstance() {
        if (instance == null)
            instance = new ServerSession();
        return instance;
    }

    /**
     * Builds its own connection instead of using openRequest, because that helper reads host, port
     * and credentials from fields that are assigned only after this call succeeds. It returns true
     * or throws; it never returns false.
     */
    public boolean login(String host, int port, String username, String password) throws IOException, ServerMessageException {
        String url = buildBaseUrl(host, port) + "Hello";

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        String auth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        connection.addRequestProperty("authorization", auth);

        connection.setRequestMethod("POST");
        try {
            int code = connection.getResponseCode();
            if (code != 200) {
                // 401 and 404 give the same credentials message, 403 gives the permission message,
                // and any other code becomes a StatusCodeException carrying the server's reason.
                switch (code) {
                    case 404:
                    case 401:
                        throw new ServerMessageException("<b>Impossibile accedere al server, per uno dei seguenti motivi:</b>" +
                                "<br><br>- Il nome utente non esiste o la password è errata.");
                    case 403:
                        throw new ServerMessageException("<b>Impossibile accedere al server, per uno dei seguenti motivi:</b>" +
                                "<br><br>- Non hai il permesso per eseguire questa applicazione sul server selezionato.");
                    default:
                        String reason = connection.getResponseMessage();
                        throw new StatusCodeException(code, reason);
                }
            } else {
                Reader reader = new InputStreamReader(connection.getInputStream(),
                        StringUtils.charsetOf(connection.getContentType()));
                JsonReader jsonReader = new JsonReader(reader);
                JsonHelper.readIsValid(jsonReader);
                parseServerInfo(jsonReader);

                // Assigned only after the reply has been parsed, so a failed login keeps the
                // previous host and credentials. The engine, license and user fields, however, may
                // already hold values from the new reply.
                this.host = host;
                this.port = port;
                this.username = username;
                this.password = password;
                loggedIn = true;
                // A new login can point at another server, so state that depends on the company is
                // dropped.
                clearCompanyCache();
                clearCart();
                clearConfig();
                return true;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Resets the connection target and credentials, but leaves the engine, license, timestamp and
     * logo fields as they were.
     */
    public void logout() {
        host = null;
        port = -1;
        clearCompanyCache();
        clearCredentials();
        clearCart();
        clearConfig();
    }

    /**
     * Throws at once in demo mode. Otherwise it posts the reset request and returns true, or
     * throws on a status other than 200 or a failed validity check.
     */
    public boolean changePassword(String oldPassword, String newPassword, String confirmationPassword) throws Exception {
        if (isDemo()) {
            throw new Exception("Questa funzione non è disponibile nella versione demo");
        } else {
            HttpURLConnection connection = null;
            try {
                // "mode" is fixed to "p"; the user id sent is the username from the last login.
                ValueHolder[] holders = new ValueHolder[5];
                holders[0] = new BasicNameValue("mode", "p");
                holders[1] = new BasicNameValue("idUtente", getUsername());
                holders[2] = new BasicNameValue("oldPassword", oldPassword);
                holders[3] = new BasicNameValue("newPassword", newPassword);
                holders[4] = new BasicNameValue("confirmPassword", confirmationPassword);

                connection = getInstance().openPostWithFilteredParams("UtenteResetPassword", holders);

                int code = connection.getResponseCode();
                if (code != 200) {
                    String reason = connection.getResponseMessage();
                    throw new StatusCodeException(code, reason);
                }

                Reader reader = new InputStreamReader(connection.getInputStream(),
                        StringUtils.charsetOf(connection.getContentType()));

                JsonHelper.readIsValid(new JsonReader(reader));
                // Updated only after the reply passes readIsValid, so later requests authenticate
                // with the new password only when the change succeeded.
                this.password = newPassword;

            } finally {
                if (connection != null) connection.disconnect();
            }

            return true;
        }

    }

    public String getApiUrl() {
        return buildApiUrl(host, port);
    }

    /**
     * Always stores the new info. Cart and inventory are cleared and the application hook is
     * called only when the company id changes. For example, going from "A" to "A" keeps the cart,
     * while "A" to null clears it.
     */
    public void setCompany(CompanyInfo info) {
        String currentId = currentCompany != null ? currentCompany.getCompanyId() : null;
        String newId = info != null ? info.getCompanyId() : null;
        currentCompany = info;

        // compareNullable treats two null ids as equal, so clearing an already empty company does
        // not fire the hook.
        if (StringUtils.compareNullable(currentId, newId) != 0) {
            clearCart();
            clearConfig();
            PelveraMobile.onCompanyChanged();
        }
    }

    /**
     * Works like openRequest but under /api/, with fixed 5000 ms timeouts and no way to override
     * them.
     */
    public HttpURLConnection openApiRequest(String path, String method, List<ValueHolder> p) throws IOException {
        URL url;
        if ("GET".compareToIgnoreCase(method) == 0 && p != null && p.size() > 0)
            url = new URL(getApiUrl() + path + "?" + UrlEncoder.format(p, "UTF-8"));
        else
            url = new URL(getApiUrl() + path);

        HttpURLConnection request = (HttpURLConnection) url.openConnection();
        request.setConnectTimeout(5000);
        request.setReadTimeout(5000);
        String auth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), 2); // NO_WRAP
        request.addRequestProperty("authorization", auth);
        request.setRequestMethod(method);
        // Same as above
        if ("POST".compareToIgnoreCase(method) == 0 && p != null && p.size() > 0) {
            // Unlike openRequest, no charset is passed, so FormBody chooses its own default.
            FormBody form = new FormBody(p);
            request.setRequestProperty("content-type", form.getContentType().getValue());
            request.setRequestProperty("content-length", Long.toString(form.getContentLength()));
            request.setDoOutput(true);
            OutputStream out = request.getOutputStream();
            form.writeTo(out);
        }
        return request;
    }

    public CompanyInfo getCompany() {
        return currentCompany;
    }

    /**
     * Blocks the calling thread until the background load finishes, then caches the result no
     * matter which name was asked for. Exceptions from the task are swallowed, and a 1x1 bitmap
     * replaces a missing image, so the method does not return null.
     */
    public Bitmap loadCompanyLogo(String companyName) {
        if (loadedBitmap == null) {
            AsyncTask<Void, String, Bitmap> task = new ImageLoadTask(companyName);
            try {
                loadedBitmap = task.execute(new Void[]{null}).get();
            } catch (Exception ee) {
            }

            if (loadedBitmap == null)
                loadedBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        }

        return loadedBitmap;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isDetailsEnabled() {
        return detailsEnabled;
    }

    /**
     * Like getOrCreateCart, but a cart built here has no customer set.
     */
    public Cart getCart() {
        if (cart == null && isLoggedIn())
            cart = Cart.fromCartData(currentCompany);

        return cart;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getEngineVersion() {
        return engineVersion;
    }


    /**
     * Demo mode returns a fixed date so demo data stays consistent; otherwise it returns the
     * timestamp from login.
     */
    public Date getServerDate() {
        if (isDemo()) return DateUtils.createDate(2015, 1, 28);
        else return timestamp;
    }

    public String getCompanyId() {
        return currentCompany != null ? currentCompany.getCompanyId() : null;
    }

    /**
     * Runs the load in the background but waits on get(). The exception captured by the task is
     * rethrown here, and only a successful load reaches setCompany.
     */
    public void fetchCompany(String id) throws Exception {
        final CompanyLoadTask task = new ServerSession.CompanyLoadTask(id);
        AsyncTask<Void, String, CompanyInfo> result = task.execute(new Void[]{null});
        CompanyInfo info = result.get();
        // get() returns only after doInBackground has finished, so the error field it set is
        // already visible.
        if (task.error != null)
            throw task.error;

        setCompany(info);
    }

    /**
     * Built once per company while logged in; setCompany and login discard it so that it is
     * rebuilt.
     */
    public InventoryList getConfig() {
        if (configState == null && isLoggedIn())
            configState = InventoryList.fromInventory(currentCompany);

        return configState;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Returns null for a null or empty email, never an empty string. The lower-casing uses the
     * default locale.
     */
    public String getNormalizedEmail() {
        return !TextUtils.isEmpty(userEmail) ? userEmail.toLowerCase() : null;
    }

    /**
     * The id parameter is always present; fmt is added only when non-empty and size only when
     * positive. With a null fmt and size -1, the query holds just the encoded id.
     */
    public static String buildCompanyImageUrl(String id, String fmt, int size) {
        List<ValueHolder> holders = new ArrayList<ValueHolder>();
        holders.add(new BasicNameValue("id", id));

        if (!TextUtils.isEmpty(fmt))
            holders.add(new BasicNameValue("fmt", fmt));

        if (size > 0)
            holders.add(new BasicNameValue("size", Integer.toString(size)));

        return getInstance().getApiUrl() + "images/azi/?" + UrlEncoder.format(holders, "UTF-8");
    }

    /**
     * A negative frame leaves the frame parameter out, and 0 keeps it.
     */
    public static String buildProductImageUrl(String imgId, int frame, String fmt, int size) {
        List<ValueHolder> holders = new ArrayList<ValueHolder>();
        holders.add(new BasicNameValue("img", imgId));

        if (frame >= 0)
            holders.add(new BasicNameValue("frame", Integer.toString(frame)));

        if (!TextUtils.isEmpty(fmt))
            holders.add(new BasicNameValue("fmt", fmt));

        if (size > 0)
            holders.add(new BasicNameValue("size", Integer.toString(size)));

        return getInstance().getApiUrl() + "images/prd/?" + UrlEncoder.format(holders, "UTF-8");
    }

    /**
     * Frames are numbered from 1, so slices 3 yields frames 1, 2 and 3. Slices 0 yields an empty
     * array, and a negative value makes the array allocation throw.
     */
    public static String[] buildProductImageUrls(String id, int slices) {
        String[] res = new String[slices];
        for (int i = 0; i < slices; ++i)
            res[i] = buildProductImageUrl(id, i + 1, null, -1);

        return res;
    }

    /**
     * Lets fetchCompany run loadCompany off the calling thread. A failure is kept in error instead
     * of being thrown from doInBackground.
     */
    private class CompanyLoadTask extends AsyncTask<Void, String, CompanyInfo> {
        private final String idAzienda;
        /**
         * Set only when loadCompany throws, and read by fetchCompany after get() returns.
         */
        private Exception error;

        CompanyLoadTask(String id) {
            idAzienda = id;
        }

        @Override
        protected CompanyInfo doInBackground(Void... params) {
            try {
                return getInstance().loadCompany(idAzienda);
            } catch (Exception ee) {
                // Kept so that fetchCompany can rethrow it
                error = ee;
                return null;
            }
        }
    }

    /**
     * The stored value is passed to getCompanyImageUrl as the company id.
     */
    private class ImageLoadTask extends AsyncTask<Void, String, Bitmap> {
        private final String url;

        ImageLoadTask(String name) {
            url = name;
        }

        @Override
        protected Bitmap doInBackground(Void... ids) {
            // loadImageSync blocks this background thread; a null result leads loadCompanyLogo to
            // use its 1x1 fallback.
            String url = getCompanyImageUrl(this.url);
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url);
            return bitmap;
        }
    }
}
