/*
 * Validates a canonical installation origin and mode, derives an id from them, and classifies URLs
 * as same-origin pages, allowed external links or account-provider sign-in URLs. It also builds
 * the native authorization URL. Each check starts from parse, which turns bad input into null, and
 * compares origins through originOf, so scheme, lowercase host and non-default port must match
 * exactly.
 */
package games.crowbot.client;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class InstallationPolicy {
    public final String origin;
    public final String mode;
    public final boolean allowLoopback;
    public final String id;
    private final URI root;

    public InstallationPolicy(String origin, String mode, boolean allowLoopback) {
        if(!"hosted".equals(mode) && !"independent".equals(mode)) throw new IllegalArgumentException("Invalid installation mode");
        URI parsed = parse(origin);
        if(parsed == null || parsed.getHost() == null || parsed.getRawQuery() != null || parsed.getRawFragment() != null
            || parsed.getPort() > 65535 || parsed.getRawPath() != null && !parsed.getRawPath().isEmpty()
            || !origin.equals(originOf(parsed))) throw new IllegalArgumentException("Use a canonical installation origin");
        // Plain HTTP is accepted only for a loopback host in independent mode with allowLoopback
        // set; hosted mode may not set that flag at all.
        boolean loopback = "http".equals(parsed.getScheme()) && "independent".equals(mode) && allowLoopback && loopback(parsed.getHost());
        if(!"https".equals(parsed.getScheme()) && !loopback) throw new IllegalArgumentException("Public installations require HTTPS");
        if("hosted".equals(mode) && allowLoopback) throw new IllegalArgumentException("Hosted installations cannot enable loopback HTTP");
        this.origin = origin; this.mode = mode; this.root = parsed; this.allowLoopback = allowLoopback;
        try {
            // The id is the first 24 hex characters of SHA-256 over mode|origin, so one origin
            // gets different ids in the two modes.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((mode+"|"+origin).getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder();
            for(byte value : hash) encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            id = encoded.substring(0, 24);
        } catch(NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    private static URI parse(String value) {
        // Returns null for null, over-long input, any control character, space or DEL, user-info,
        // or syntax the URI class rejects.
        if(value == null || value.length() > 16384 || value.matches("(?s).*[\\x00-\\x20\\x7f].*")) return null;
        try { URI uri = new URI(value); return uri.getRawUserInfo() == null ? uri : null; }
        catch(Exception ignored) { return null; }
    }

    private static boolean loopback(String host) {
        return "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host) || "::1".equals(host);
    }

    private static String originOf(URI uri) {
        String host = uri.getHost();
        if(host == null) return "";
        String scheme = uri.getScheme();
        String normalizedHost = uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        boolean defaultPort = port == -1 || "https".equals(scheme) && port == 443 || "http".equals(scheme) && port == 80;
        return scheme + "://" + normalizedHost + (defaultPort ? "" : ":" + port);
    }

    public boolean isInternal(String rawUrl) {
        URI uri = parse(rawUrl);
        // Path, query and fragment are ignored; only http or https with the same scheme, host and
        // port counts.
        return uri != null && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
            && origin.equals(originOf(uri));
    }

    public boolean isExternal(String rawUrl) {
        URI uri = parse(rawUrl);
        if(uri == null) return false;
        if("https".equals(uri.getScheme())) return uri.getHost() != null;
        if(!"mailto".equals(uri.getScheme()) || uri.getRawFragment() != null) return false;
        try {
            String decoded = URLDecoder.decode(uri.getRawSchemeSpecificPart(), "UTF-8");
            if(decoded.indexOf('\r') >= 0 || decoded.indexOf('\n') >= 0) return false;
            String addresses = decoded.split("\\?", 2)[0];
            for(String address : addresses.split(",", -1))
                if(!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return false;
            return !addresses.isEmpty();
        } catch(Exception ignored) { return false; }
    }

    public boolean isAccountProvider(String rawUrl) {
        URI uri = parse(rawUrl); if(uri == null || !"https".equals(uri.getScheme())) return false;
        Map<String, String> params = query(uri); if(params == null) return false;
        URI redirect = parse(params.get("redirect_uri"));
        // The redirect must be a same-origin google, github or oidc callback without query or
        // fragment, with PKCE S256, a 43-character challenge and a 32 to 128 character state.
        return redirect != null && isInternal(redirect.toString()) && redirect.getRawQuery() == null && redirect.getRawFragment() == null
            && redirect.getPath().matches("/api/account/oauth/(google|github|oidc)/callback")
            && "code".equals(params.get("response_type")) && "S256".equals(params.get("code_challenge_method"))
            && token(params.get("code_challenge"), 43, 43) && token(params.get("state"), 32, 128);
    }

    public String authorizationUrl(int localPort, String challenge, String state) {
        if(localPort < 1024 || localPort > 65535 || !token(challenge, 43, 43) || !token(state, 43, 43))
            throw new IllegalArgumentException("Invalid native authorization request");
        return origin + "/account-native-authorize.html?redirect_uri=" + encode("http://127.0.0.1:" + localPort + "/callback")
            + "&code_challenge=" + challenge + "&state=" + state;
    }

    static String encode(String value) {
        // Form encoding turns spaces into '+' and a literal '+' into %2B, so the replace only
        // converts spaces.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch(Exception impossible) { throw new IllegalArgumentException(impossible); }
    }

    static boolean token(String value, int minimum, int maximum) {
        return value != null && value.length() >= minimum && value.length() <= maximum && value.matches("[A-Za-z0-9_-]+");
    }

    static Map<String, String> query(URI uri) {
        if(uri.getRawQuery() == null) return new LinkedHashMap<String, String>();
        Map<String, String> result = new LinkedHashMap<String, String>();
        for(String pair : uri.getRawQuery().split("&", -1))
            try {
                String[] part = pair.split("=", 2);
                String key = URLDecoder.decode(part[0], "UTF-8");
                // A repeated key, e.g. a=1&a=2, returns null, which callers treat as rejection; a
                // pair without '=' maps to an empty value.
                if(result.put(key, part.length == 2 ? URLDecoder.decode(part[1], "UTF-8") : "") != null) return null;
            } catch(Exception ignored) { return null; }
        return result;
    }
}
