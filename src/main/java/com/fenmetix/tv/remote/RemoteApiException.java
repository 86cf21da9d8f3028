/*
 * Carries a failed remote call as an IOException with an HTTP-like status, a short code and a
 * Spanish message for the user. Plain HTTP failures come from httpError. Stream resolver failures
 * go through resolverFailure, which accepts only listed server names and reasons and otherwise
 * falls back to a plain 502. It keeps a player URL only for one Rumble case.
 */
package com.fenmetix.tv.remote;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class RemoteApiException extends IOException {
    private static final Pattern OFFICIAL_RUMBLE_PLAYER = Pattern.compile(
            "https://rumble\\.com/embed/v[a-z0-9]{1,40}/?(?:\\?pub=[A-Za-z0-9]{1,64})?");
    /**
     * Names are compared exactly and with case, so "rumble" or null is not found and the failure
     * becomes a plain 502.
     */
    private static final List<String> RESOLVER_SERVERS = Arrays.asList(
            "OK.ru", "Rumble", "VOE", "Streamwish", "Embed");
    private static final List<String> RESOLVER_REASONS = Arrays.asList(
            "not_supported", "invalid_quality", "http_403", "http_error", "private",
            "no_player", "invalid_metadata", "external_player", "no_manifest",
            "invalid_manifest", "quality_unavailable", "unsafe_url", "redirect_limit",
            "body_too_large", "invalid_encoding", "timeout", "upstream_unavailable",
            "expired_manifest", "unsupported_manifest", "gate_blocked", "js_only");

    /**
     * HTTP status as given, or 502 for every resolver failure.
     */
    public final int status;
    /**
     * The factories here set "http_error" or "resolver_failed"; any other value comes through the
     * public constructor.
     */
    public final String code;
    /** Proveedor reconocido. Ambos campos están ausentes en errores HTTP comunes. */
    public final String resolverServer;
    public final String resolverReason;
    /** Solo se conserva para Rumble con http_403 y una URL de inserción oficial. */
    public final String officialPlayerUrl;

    public RemoteApiException(int status, String code, String message) {
        this(status, code, message, null, null, null);
    }

    private RemoteApiException(
            int status,
            String code,
            String message,
            String resolverServer,
            String resolverReason,
            String officialPlayerUrl) {
        super(message);
        this.status = status;
        this.code = code;
        this.resolverServer = resolverServer;
        this.resolverReason = resolverReason;
        this.officialPlayerUrl = officialPlayerUrl;
    }

    /**
     * 401 and 403 get the authorization message, the same two statuses isAuthorizationFailure
     * checks; other statuses have their number quoted.
     */
    static RemoteApiException httpError(int status) {
        return new RemoteApiException(
                status,
                "http_error",
                status == 401 || status == 403
                        ? "Este dispositivo necesita acceso autorizado. Revisa su vinculación."
                        : "El servicio no pudo completar la consulta (HTTP " + status + ").");
    }

    /**
     * Builds a resolver failure; unknown servers or reasons become a generic HTTP 502 error.
     */
    public static RemoteApiException resolverFailure(String server, String reason) {
        return resolverFailure(server, reason, null);
    }

    /**
     * Builds a resolver failure, keeping the player URL only when it is an official Rumble embed
     * for an http_403 reason.
     */
    public static RemoteApiException resolverFailure(
            String server, String reason, String officialPlayerUrl) {
        if (!RESOLVER_SERVERS.contains(server) || !RESOLVER_REASONS.contains(reason)) {
            return httpError(502);
        }
        // All three conditions must hold; a Rumble 403 whose URL fails the embed pattern keeps
        // server and reason but drops the URL.
        boolean officialFallback = "Rumble".equals(server)
                && "http_403".equals(reason)
                && isOfficialRumblePlayerUrl(officialPlayerUrl);
        return new RemoteApiException(
                502,
                "resolver_failed",
                "El proveedor no pudo preparar el enlace de reproducción.",
                server,
                reason,
                officialFallback ? officialPlayerUrl : null);
    }

    /** Accepts only official Rumble embed URLs. */
    public static boolean isOfficialRumblePlayerUrl(String officialPlayerUrl) {
        return officialPlayerUrl != null
                && OFFICIAL_RUMBLE_PLAYER.matcher(officialPlayerUrl).matches();
    }

    public boolean isAuthorizationFailure() {
        return status == 401 || status == 403;
    }
}
