package com.melnozo.model.utils.oauth;

import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * Signs in to IMAP with SASL XOAUTH2. The token is the session property
 * mail.imaps.sasl.mechanisms.oauth2.oauthToken that MailHelper.getSession sets.
 */
public class OAuth2Authenticator {

    public static final String OAUTH_TOKEN_PROP = "mail.imaps.sasl.mechanisms.oauth2.oauthToken";

    private static final String MECHANISM = "XOAUTH2";

    /**
     * Registers the XOAUTH2 SASL client; later calls do nothing.
     */
    public static synchronized void initialize() {
        if (Security.getProvider(OAuth2Provider.NAME) == null) {
            Security.addProvider(new OAuth2Provider());
        }
    }

    public static IMAPStore connectToImap(Session session, String host, int port, String userEmail) throws MessagingException {
        IMAPSSLStore store = new IMAPSSLStore(session, null);
        // The token replaces the password, which stays empty.
        store.connect(host, port, userEmail, "");
        return store;
    }

    public static final class OAuth2Provider extends Provider {
        static final String NAME = "Melnozo XOAUTH2 Provider";

        public OAuth2Provider() {
            super(NAME, "1.0", "SASL XOAUTH2 client");
            put("SaslClientFactory." + MECHANISM, OAuth2SaslClientFactory.class.getName());
        }
    }

    public static final class OAuth2SaslClientFactory implements SaslClientFactory {
        @Override
        public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
                                           Map<String, ?> props, CallbackHandler callbackHandler) {
            for (String mechanism : mechanisms) {
                if (MECHANISM.equals(mechanism) && props.get(OAUTH_TOKEN_PROP) != null) {
                    return new OAuth2SaslClient((String) props.get(OAUTH_TOKEN_PROP), callbackHandler);
                }
            }
            return null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[]{MECHANISM};
        }
    }

    static final class OAuth2SaslClient implements SaslClient {
        private final String token;
        private final CallbackHandler callbackHandler;
        private boolean complete = false;

        OAuth2SaslClient(String token, CallbackHandler callbackHandler) {
            this.token = token;
            this.callbackHandler = callbackHandler;
        }

        @Override
        public String getMechanismName() {
            return MECHANISM;
        }

        @Override
        public boolean hasInitialResponse() {
            return true;
        }

        @Override
        public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
            if (complete) {
                // The server's error report; an empty answer lets it end the exchange.
                return new byte[0];
            }
            NameCallback name = new NameCallback("Enter name");
            try {
                callbackHandler.handle(new Callback[]{name});
            } catch (IOException | UnsupportedCallbackException e) {
                throw new SaslException("Cannot get the user name", e);
            }
            complete = true;
            String response = "user=" + name.getName() + "\u0001auth=Bearer " + token + "\u0001\u0001";
            return response.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        @Override
        public byte[] unwrap(byte[] incoming, int offset, int len) {
            throw new IllegalStateException("XOAUTH2 has no security layer");
        }

        @Override
        public byte[] wrap(byte[] outgoing, int offset, int len) {
            throw new IllegalStateException("XOAUTH2 has no security layer");
        }

        @Override
        public Object getNegotiatedProperty(String propName) {
            return null;
        }

        @Override
        public void dispose() {
        }
    }
}
