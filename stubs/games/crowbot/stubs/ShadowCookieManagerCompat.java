// Stand-in for the WebView provider's cookie info (androidx.webkit GET_COOKIE_INFO), which
// Robolectric's host lacks. CookieManagerCompat.getCookieInfo answers from the cookies that
// Robolectric's CookieManager (RoboCookieManager) really holds for the URL, found as its getCookie
// finds them, each in the Set-Cookie form the real API gives ("name=value; domain=...; path=/").
// RoboCookieManager keeps only a cookie's name, value, host, Expires and Secure, and applies every
// cookie to every path of its host, so those are the attributes given (with path=/).
package games.crowbot.stubs;

import android.webkit.CookieManager;
import androidx.webkit.CookieManagerCompat;
import java.net.URI;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CookieManagerCompat.class)
public class ShadowCookieManagerCompat {
    @Implementation
    protected static List<String> getCookieInfo(CookieManager cookieManager, String url) {
        URI uri = URI.create(url);
        // RoboCookieManager.getCookie(url): the cookies of the host; an https URL also gets the
        // Secure ones.
        List<?> cookies = ReflectionHelpers.callInstanceMethod(cookieManager, "filter",
                ClassParameter.from(String.class, uri.getHost()),
                ClassParameter.from(boolean.class, "https".equals(uri.getScheme())));
        List<String> info = new ArrayList<>();
        for (Object cookie : cookies) {
            String value = ReflectionHelpers.callInstanceMethod(cookie, "getValue");
            StringBuilder line = new StringBuilder(
                    (String) ReflectionHelpers.callInstanceMethod(cookie, "getName"));
            if (value != null) line.append('=').append(value);
            line.append("; domain=").append((String) ReflectionHelpers.getField(cookie, "mHostname"))
                    .append("; path=/");
            Date expires = ReflectionHelpers.getField(cookie, "mExpiration");
            if (expires != null) line.append("; expires=").append(DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(expires.toInstant().atZone(ZoneOffset.UTC)));
            if (ReflectionHelpers.<Boolean>callInstanceMethod(cookie, "isSecure")) line.append("; secure");
            info.add(line.toString());
        }
        return info;
    }
}
