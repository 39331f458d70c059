/*
 * Manages accounts obtained through AGS mobile authentication, keeping them in the local account
 * store. loadAccount runs loginAgs, which clears stored credentials and requires mobile data,
 * dropping wifi for the duration. It then gets AGS credentials from the XML-RPC authenticator,
 * saves them, and exchanges them through tokenManager.getAccountStatus() for CAS data. That data
 * is wrapped in a Subscription whose bundle tokenManager then supplies. Listing rebuilds
 * Subscriptions from stored entries, taking the active flag from accountRepository and the bundle
 * from tokenManager. fetchAccountInfo reads the CAS credential from a subscription's bundle, and
 * several operations only throw a not-implemented AccountException.
 */
package com.welvelia.android.auth.ags;

import android.app.Application;

import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.auth.xmlrpc.CasCredentials;
import com.welvelia.android.auth.xmlrpc.Credentials;
import com.welvelia.android.auth.xmlrpc.XmlRpcAuthenticator;
import com.welvelia.android.auth.LocalAccountStore;
import com.welvelia.android.auth.accounts.AccountToken;
import com.welvelia.android.auth.accounts.store.AccountSessionManager;
import com.welvelia.android.auth.error.AuthException;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tv.service.AccountService2.AccountException;
import com.welvelia.android.tv.service.AccountManager2;
import com.welvelia.android.tv.service.AccountService;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.StreamService;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.subscription.Reference;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2.Kind;
import com.welvelia.android.tv.model.subscription.ServiceInfo2.Source;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry;
import com.welvelia.android.tv.model.userdata.CasUserData;
import com.welvelia.android.tv.model.userdata.NetworkType;
import com.welvelia.android.util.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gestionnaire de comptes en mode AGS.
 */
public class AgsAccountManager implements AccountManager2
{
    /**
     * Logger pour l'authentification AGS.
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AgsAccountManager.class);

    /*
     * Attributs
     */

    // Context
    private final AppContext context;

    // Gestionnaire de jetons
    private final AccountService tokenManager;

    // Gestionnaire de sessions (sessions utilisateurs)
    private final AccountSessionManager accountRepository;

    // Stockage local des comptes
    private final LocalAccountStore accountStore;
    /**
     * Built in the constructor from the title URL and key; loginAgs uses it both to authenticate
     * and to write the obtained credentials.
     */
    private final XmlRpcAuthenticator agsCredentialsStore;

    /**
     * Constructeur principal.
     *
     * @param context           Context
     * @param tokenManager      Gestionnaire de jetons
     * @param accountRepository Gestionnaire de sessions (sessions utilisateurs)
     * @param accountStore      Stockage local des données utilisateurs
     * @param httpClient        Client HTTP (requêtes)
     */
    public AgsAccountManager(AppContext context, AccountService tokenManager,
                       AccountSessionManager accountRepository, LocalAccountStore accountStore,
                       HttpClient httpClient)
    {
        this.context = context;
        this.tokenManager = tokenManager;
        this.accountRepository = accountRepository;
        this.accountStore = accountStore;
        final AppContext.TitleInfo titleInfo = this.context.getTitleInfo();
        // The title info is read once here, so the authenticator keeps the URL and key that the
        // context held at construction.
        agsCredentialsStore = new XmlRpcAuthenticator(titleInfo.titleUrl, titleInfo.titleKey, httpClient);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subscription loadAccount(Source src, EventListener2 eventListener2) throws ServiceException
    {
        // The subscription is added to the store only after loginAgs returns; if it throws,
        // nothing is stored and src is never consulted.
        final Subscription subscription = loginAgs(eventListener2);
        accountStore.addAccount(subscription);
        return subscription;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subscription createAccount(Source src, Kind kind, String s, AuthToken authToken, boolean z, EventListener2 eventListener2) throws ServiceException
    {
        // Account creation is not supported in AGS mode; callers always get a
        // notImplementedException code.
        throw new AccountException(ServiceException.notImplementedException, "createSFRAccountSync not in scope of " + getClass().getSimpleName() + ".");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subscription subscribeService(Source src, Kind kind, Reference offer, boolean force, EventListener2 eventListener2)
            throws AccountException
    {
        throw new AccountException(ServiceException.notImplementedException, "createSFRAccountSync not in scope of " + getClass().getSimpleName() + ".");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subscription createAccountByLogin(Source src, Kind kind, String login, String password, boolean force, EventListener2 eventListener)
            throws ServiceException
    {
        // Same pattern as loadAccount: build first, then store, so a failure while fetching the
        // bundle leaves the store unchanged.
        final Subscription subscription = buildAgsAccount(login, password, eventListener);
        accountStore.addAccount(subscription);
        return subscription;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subscription authenticate(Source src, String stb, boolean force, EventListener2 eventListener2)
            throws AccountException
    {
        throw new AccountException(ServiceException.notImplementedException, "createSFRAccountFromStbCodeSync not in scope of " + getClass().getSimpleName() + ".");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subscription saveAccount(Source src, Subscription subscription) throws ServiceException
    {
        AuthToken token;
        // A failing token read is not fatal here: the token becomes null and the bundle is
        // requested from tokenManager without a credential.
        try {
            token = fetchAccountInfo(subscription);
        } catch (AccountException e) {
            token = null;
        }

        final Bundle2 userData = tokenManager.getAccountByTypeOrFail(subscription, token);
        // The result carries the bundle just fetched, so callers must use the returned
        // subscription rather than the one they passed in.
        return Subscription.builderOf(subscription).setBundle(userData).build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Reference> listServices(Source src, Kind type) throws AccountException
    {
        throw new AuthException(ServiceException.notImplementedException, "getAccounts not in scope of " + getClass().getSimpleName() + ".");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Subscription> listAccountsByType(Source src, Kind type)
    {
        // The filter uses the fixed AGS source and MOBILE kind; the src and type arguments are not
        // read.
        final Collection<ServiceInfo2> accounts = accountStore.filterAccounts(Source.SFR_AGS, Kind.MOBILE);
        return toAccounts(accounts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthToken fetchAccountInfo(Subscription account) throws AccountException
    {
        // Accounts from any other source are rejected before the bundle is touched.
        if (account.getSource() != Source.SFR_AGS) {
            throw new AccountException(AccountException.AUTH_TOKEN_LOADING_FAILED, "getToken(...) - failed (not an ags account)");
        }

        AuthToken info = null;
        try
        {
            // A missing bundle is treated like an empty token so that the tokenManager fallback
            // below runs.
            if (account.getBundle() == null)
            {
                info = AuthToken.EMPTY;
            }
            else
            {
                // If the bundle has no usable CasUserData and this throws, the generic catch below
                // reports it as AUTH_TOKEN_LOADING_FAILED.
                info = account.getBundle().<CasUserData>findByClass(CasUserData.class).getCredential();
            }

            // Fallback: for a null or EMPTY credential, tokenManager is asked for the account's
            // data with a null token. If it returns null, info keeps its value, so an EMPTY token
            // is returned as is and only a null one fails below.
            if ((info == null) || (info.equals(AuthToken.EMPTY)))
            {
                final Bundle2 data = tokenManager.getAccountByTypeOrFail(account, null);
                if (data != null)
                {
                    info = data.<CasUserData>findByClass(CasUserData.class).getCredential();
                }
            }
        }
        catch (AccountService.AccountException ex)
        {
            // AccountService exceptions are wrapped with their cause; any other exception keeps
            // only its message under AUTH_TOKEN_LOADING_FAILED.
            throw new AccountException(ex, "getToken(...) - failed");
        }
        catch (Exception ex)
        {
            throw new AccountException(AccountException.AUTH_TOKEN_LOADING_FAILED, ex.getMessage());
        }
        if (info == null)
        {
            throw new AccountException(AccountException.AUTH_TOKEN_LOADING_FAILED, "getToken(...) - failed with null token");
        }
        return info;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAccount(Subscription subscription) throws AccountException
    {
        // The bundle returned for the subscription with a null token is discarded; only errors
        // matter, mapped the same way as in fetchAccountInfo.
        try
        {
            tokenManager.getAccountByTypeOrFail(subscription, null);
        }
        catch (AccountService.AccountException ex)
        {
            throw new AccountException(ex, "getToken(...) - failed");
        }
        catch (Exception ex)
        {
            throw new AccountException(AccountException.AUTH_TOKEN_LOADING_FAILED, ex.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void findOffer(Reference ref) throws AccountException
    {
        throw new AccountException(ServiceException.notImplementedException, "invalidateToken not in scope of " + getClass().getSimpleName() + ".");
    }

    /**
     * @param accounts comptes à traiter
     * @return les comptes construits à partir des informations stockées
     */
    private List<Subscription> toAccounts(Collection<ServiceInfo2> accounts)
    {
        // Produces one Subscription per stored entry, in the collection's iteration order; an
        // empty collection gives an empty list.
        final List<Subscription> out = new ArrayList<>();
        for (final ServiceInfo2 account: accounts)
        {
            out.add(removeAccount(account));
        }
        return out;
    }

    /**
     * @param newAccount Informations stockées du compte
     * @return le compte construit, avec son état actif et ses données utilisateur
     */
    private Subscription removeAccount(ServiceInfo2 newAccount)
    {
        // The builder starts from the stored info, and the active flag is set only when
        // accountRepository has a session for this account type. When there is no session, the
        // builder's own default is kept.
        final Subscription.SubscriptionBuilder account = Subscription.builderFromInfo(newAccount);
        final AccountToken session = accountRepository.findAccount(newAccount.getType());
        if (session != null) {
            account.setActive(session.matchesAccount(newAccount.getName(), newAccount.getSource()));
        }

        try
        {
            // An AccountStateException leaves the bundle unset and the account is still returned;
            // any other runtime exception propagates to the caller.
            account.setBundle(tokenManager.getAccountByKey(newAccount.getName(), false));
        }
        catch (AccountService.AccountStateException stateExc)
        {
        }
        return account.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateSettings(ServiceInfo2 subscription, EventListener2 eventListener) throws ServiceException
    {
        // The account is removed from the local store before tokenManager selects it by name.
        accountStore.removeAccount(subscription);
        tokenManager.selectAccount(subscription.getName());
    }


    /**
     * Login dans le cas AGS.
     *
     * @param agsLogin    Login Ags
     * @param agsPassword Mot de passe Ags
     * @return Informations utilisateurs issues des données AGS
     * @throws ServiceException Une erreur est détectée.
     */
    private Subscription buildAgsAccount(String agsLogin, String agsPassword,
            EventListener2 eventListener) throws ServiceException
    {
        // The subscription is built with the AGS source and MOBILE kind. tokenManager needs it as
        // a built object, so its bundle comes from getAccountByType with a null token and is
        // attached by a rebuild.
        final Subscription.SubscriptionBuilder account = Subscription.newBuilder();
        account.setName(agsLogin);
        account.setLabel(agsPassword);
        account.setType(ServiceInfo2.Kind.MOBILE);
        account.setSource(ServiceInfo2.Source.SFR_AGS);

        final Subscription built = account.build();
        final Bundle2 tokens = tokenManager.getAccountByType(built, null);
        return Subscription.builderOf(built).setBundle(tokens).build();
    }

    /**
     * Login dans l'authentification AGS, en trois étapes :
     * <ul>
     * <li>Test que la connexion mobile est possible (sinon, déconnexion wifi)</li>
     * <li>Récupération et écriture des identifiants AGS</li>
     * <li>Récupération du jeton CAS associé à ces identifiants
     * </ul>
     *
     * @return informations utilisateurs renseignées
     * @throws ServiceException en cas d'erreur
     */
    private Subscription loginAgs(EventListener2 eventListener2) throws ServiceException
    {
        // Stored credentials are cleared at the start of every login, before any network check,
        // and the AGS_CLEANED event is sent after clearing.
        final Application application = context.getApplication();
        AppManagerSettings.clearCredentials(application);
        if (eventListener2 != null) {
            eventListener2.onEvent(EventListener2.EventType.AGS, "AGS_CLEANED");
        }
        /*
         * Base de l'authentification AGS - Etape 1 :
         * Vérification du passage par un réseau de données mobiles.
         * Déconnexion si la connexion Wifi est active.
         */
        final boolean wasWifiConnected = NetworkUtils.isWifiConnected(application);
        // wasWifiConnected is captured before this call so that both failure paths and the final
        // step know whether wifi has to be restored.
        NetworkUtils.isWifiDisconnected(application);
        // Without mobile data the login stops. Wifi that was on is reconnected and a
        // wifi-disconnection error is thrown; otherwise a no-mobile-network error is thrown.
        if (!NetworkUtils.isDataAllowed(application, true, true, true, true, false, false))
        {
            if (wasWifiConnected) // Reconnexion du wifi
            {
                NetworkUtils.reconnectWifi(application);
                throw new StreamService.StreamException(ServiceException.agsGetCredentialsWifiDisconnectionError);
            }
            throw new StreamService.StreamException(ServiceException.agsGetCredentialsNoMobileNetworkError);
        }
        if (eventListener2 != null) {
            eventListener2.onEvent(EventListener2.EventType.AGS, "WIFI_DISCONNECTED");
        }
        /*
         * La connexion au réseau de données mobiles est possible :
         * demande des identifiants.
         */
        final CasUserData casInfo;
        // casObtained is set only after the CAS call returns. The finally block therefore
        // reconnects wifi only on the failure path, and the success path reconnects after the
        // block.
        boolean casObtained = false;
        try
        {
            final Credentials credentials = agsCredentialsStore.authenticate();
            // When the authenticator reports that a login is needed, the exception carries the
            // login and password it returned.
            if (credentials.needsLogin())
            {
                throw new StreamService.StreamException(ServiceException.agsGetCredentialsDefault, credentials.getLogin(), credentials.getPassword());
            }
            if (eventListener2 != null) {
                eventListener2.onEvent(EventListener2.EventType.AGS, "AGS_CREDENTIALS");
            }

            // Ecriture des identifiants obtenus
            final CasCredentials localCredentials = credentials.getStoredCredentials();
            // The credentials are written before the CAS exchange, so they stay stored even if the
            // exchange then fails.
            agsCredentialsStore.saveStoredCredentials(application, localCredentials);
            if (eventListener2 != null) {
                eventListener2.onEvent(EventListener2.EventType.AGS, "WRITE_AGS_CREDENTIALS");
            }

            /*
             * Récupération du jeton CAS.
             */
            casInfo = tokenManager.getAccountStatus().getStreamUrl(
                    localCredentials.getLogin(), localCredentials.getPassword(), eventListener2);
            casObtained = true;
        }
        finally
        {
            // Runs for any exception thrown in the try, including the needsLogin exception and
            // failures while writing credentials.
            if (!casObtained && wasWifiConnected) // Reconnexion du wifi
            {
                NetworkUtils.reconnectWifi(application);
            }
        }

        /*
         * On rétablit la connexion Wifi
         */
        if (wasWifiConnected) {
            // Runs here once the CAS data has been obtained, and only if wifi was connected at the
            // start.
            NetworkUtils.reconnectWifi(application);
            // The WIFI_RECONNECTED event is sent only when wifi was connected at the start.
            if (eventListener2 != null) {
                eventListener2.onEvent(EventListener2.EventType.AGS, "WIFI_RECONNECTED");
            }
        }

        // The CAS data is wrapped in a cache entry tagged MOBILE_AGS; this bundle is what
        // tokenManager sees for the new account.
        final Bundle2.BundleBuilder rootData = Bundle2.builder()
                .addEntry(new CachedUserDataEntry.CasCacheEntry(context, NetworkType.MOBILE_AGS, casInfo));

        // Compte AGS
        final Subscription.SubscriptionBuilder out = Subscription.newBuilder();
        // The account's name and label come from the CAS data's primary and secondary tokens, not
        // from the stored credentials.
        out.setName(casInfo.getPrimaryToken());
        out.setLabel(casInfo.getSecondaryToken());
        out.setType(ServiceInfo2.Kind.MOBILE);
        out.setSource(ServiceInfo2.Source.SFR_AGS);
        out.setBundle(rootData.build());

        final Subscription appUserData = out.build();
        // Jeton CAS associé au compte Ags
        final Bundle2 token = tokenManager.getAccountByTypeOrFail(appUserData, casInfo.getCredential());
        
        // The returned subscription carries the bundle from tokenManager in place of the
        // cache-entry bundle built above.
        return Subscription.builderOf(appUserData)
                .setBundle(token)
                .build();
    }
}
