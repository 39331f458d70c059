/*
 * Wraps blocking calls on an account service, a remote-control service and a config provider into
 * callback-style methods. Each account method runs one service call inside an RxJava 1 Observable
 * built from a Callable, then reports the value or error through the given callback, which may be
 * null. Failures of an unexpected type are wrapped into the callback's exception type, with a
 * message naming the method. Successful account creation or clearing, and validation errors marked
 * ignorable while loading, are followed by syncAccountsModification, which hands a listener to the
 * config provider. checkNcBoxAvailable instead answers through a decoder-change listener
 * registered on the remote control.
 */
package com.welvelia.android.tv.root.data.account;

import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.common.ResultCallback2;
import com.welvelia.android.tv.model.common.ThreeValueCallback;
import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.RcKey;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.Reference;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.remote.ncbox.NcBoxInfos;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds no per-call state besides its three collaborators. Every public method returns at once and
 * answers later through its callback.
 */
public class AccountRepository {


    private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AccountRepository.class);

    /**
     * Single shared instance, created lazily by getInstance and never reset.
     */
    private static AccountRepository instance;

    /**
     * Kept for syncAccountsModification, which passes listeners to it; the two services below are
     * taken from its service provider in the constructor.
     */
    private final ConfigProvider stbComponent;
    private final AccountService2 accountService;
    private final RemoteControl deviceManager;

    /**
     * Creates the instance on the first call only. Later calls return that instance and ignore
     * their argument, so a different ConfigProvider passed afterwards has no effect.
     */
    public static AccountRepository getInstance(final ConfigProvider stbComponent) {
        if (instance == null) {
            instance = new AccountRepository(stbComponent);
        }
        return instance;
    }

    /**
     * Both services are looked up once, here. If the service provider later hands out other
     * services, this repository does not see them.
     */
    private AccountRepository(final ConfigProvider stbComponent) {
        this.stbComponent = stbComponent;
        accountService = stbComponent.getServiceProvider().getAccountService();
        deviceManager = stbComponent.getServiceProvider().getRemoteControl();
    }

    /**
     * Loads the accounts through accountService.loadAccounts, passing the listener along, and
     * delivers the list on the main thread. Errors reach the callback as
     * AccountValidationException, and other throwables are wrapped with their message. The Rx
     * subscription returned by subscribe is discarded, so the caller cannot cancel the load.
     */
    public void loadActiveAccounts(final EventListener2 listener,
                                   final ValueCallback<List<Subscription>, AccountService2.AccountValidationException> callback) {

        rx.Observable.fromCallable(new Callable<List<Subscription>>() {
            @Override
            public List<Subscription> call() throws Exception {
                // Anything thrown here, checked or not, ends in the error action below rather than
                // propagating to the caller of loadActiveAccounts.
                return accountService.loadAccounts(listener);
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)) // work on the background executor
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()) // deliver results on the main thread
                .subscribe(new rx.functions.Action1<List<Subscription>>() {
                    @Override
                    public void call(List<Subscription> subscriptions) {
                        // A null callback is allowed: the loaded list is then dropped, while the
                        // error path below can still trigger a sync.
                        if (callback != null) {
                            callback.onValue(subscriptions);
                        }
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        if (callback != null) {
                            // A validation exception is passed through untouched, so its own
                            // state, such as isIgnoreErrors, reaches the callback. Any other
                            // throwable becomes a new validation exception built only from a
                            // formatted message.
                            if (t instanceof AccountService2.AccountValidationException) {
                                callback.onError((AccountService2.AccountValidationException) t);
                            } else {
                                callback.onError(AccountService2.AccountValidationException.builder()
                                        .addMessage(String.format("loadActiveAccounts(...) - failed (exception: %s)",
                                                t.getMessage())).build());
                            }
                        }

                        // Runs even when callback is null. When the service marks the validation
                        // error as ignorable, the accounts are still synced with the same listener
                        // after the error has been reported; the sync's outcome goes nowhere
                        // because its callback is null.
                        if (t instanceof AccountService2.AccountValidationException) {
                            AccountService2.AccountValidationException accountValidationException = (AccountService2.AccountValidationException) t;
                            if (accountValidationException.isIgnoreErrors()) {
                                syncAccountsModification(listener, null);
                            }
                        }
                    }
                });
    }

    /**
     * Hands the listener to the config provider on the background executor and reports success or
     * failure on the main thread. Every create method below calls this with null for both
     * arguments, so there the provider receives a null listener and no one hears the outcome;
     * clearActiveAccount and loadActiveAccounts forward their own listener instead.
     */
    public void syncAccountsModification(final EventListener2 listener,
                                         final ResultCallback2<ServiceException> callback) {
        rx.Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The whole sync is this one call; what happens with the listener is up to the
                // config provider.
                stbComponent.setListener(listener);
                return null;
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)) // work on the background executor
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()) // deliver results on the main thread
                .subscribe(new rx.functions.Action1<Void>() {
                               @Override
                               public void call(Void avoid) {
                                   if (callback != null) {
                                       callback.onSuccess();
                                   }
                               }
                           }, new rx.functions.Action1<Throwable>() {
                               @Override
                               public void call(Throwable t) {
                                   if (callback != null) {
                                       // A ServiceException keeps its type; anything else is
                                       // wrapped with the unknown code and a message naming
                                       // onAccountsModificationSync.
                                       if (t instanceof ServiceException) {
                                           callback.onError((ServiceException) t);
                                       } else {
                                           callback.onError(new ServiceException(ServiceException.unknown,
                                                   String.format("onAccountsModificationSync(...) - failed (exception: %s)",
                                                           t.getMessage())));
                                       }
                                   }
                               }
                           }
                );
    }

    /**
     * Lists the account-manager references for the given source and kind. Nothing is created, and
     * no sync follows.
     */
    public void listAccountManagerReferences(final ServiceInfo2.Source source,
                                             final ServiceInfo2.Kind kind,
                                             final ValueCallback<List<Reference>, AccountService2.AccountException> callback) {
        rx.Observable.fromCallable(new Callable<List<Reference>>() {
            @Override
            public List<Reference> call() throws Exception {
                // The list from listServices reaches the callback exactly as returned, with no
                // filtering here.
                return accountService.listServices(source, kind);
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)) // work on the background executor
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()) // deliver results on the main thread
                .subscribe(new rx.functions.Action1<List<Reference>>() {
                               @Override
                               public void call(List<Reference> references) {
                                   if (callback != null) {
                                       callback.onValue(references);
                                   }
                               }
                           }, new rx.functions.Action1<Throwable>() {
                               @Override
                               public void call(Throwable t) {
                                   if (callback != null) {
                                       // Here the pass-through type is AccountException, matching
                                       // the callback's error type; other throwables are wrapped
                                       // together with a message naming this method.
                                       if (t instanceof AccountService2.AccountException) {
                                           callback.onError((AccountService2.AccountException) t);
                                       } else {
                                           callback.onError(new AccountService2.AccountException(t,
                                                   String.format("listAccountManagerReferences(...) - failed (exception: %s)",
                                                           t.getMessage())));
                                       }
                                   }
                               }
                           }
                );
    }

    /**
     * Fetches the current accounts with listAccounts and sorts them by type into the FIXE, MOBILE
     * and OTT slots of a three-value callback, delivered on the main thread.
     */
    public void getActiveAccounts(final ThreeValueCallback<Subscription, Subscription, Subscription, AccountService2.AccountException> callback) {
        rx.Observable.fromCallable(new Callable<List<Subscription>>() {
            @Override
            public List<Subscription> call() throws Exception {
                return accountService.listAccounts();
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)) // work on the background executor
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()) // deliver results on the main thread
                .subscribe(new rx.functions.Action1<List<Subscription>>() {
                               @Override
                               public void call(List<Subscription> subscriptions) {
                                   if (callback != null) {
                                       // Each slot starts null and stays null if no subscription
                                       // of that type is listed, so an empty list yields three
                                       // nulls.
                                       Subscription fixeAccount = null;
                                       Subscription mobileAccount = null;
                                       Subscription otTaccount = null;

                                       // If several subscriptions share a type, the last one in
                                       // list order wins, since each match overwrites the slot.
                                       // Example: types FIXE, OTT, FIXE give the third entry for
                                       // FIXE, the second for OTT and null for MOBILE.
                                       for (Subscription subscription : subscriptions) {
                                           // A type other than these three matches no case and is
                                           // dropped.
                                           switch (subscription.getType()) {
                                               case FIXE:
                                                   fixeAccount = subscription;
                                                   break;
                                               case MOBILE:
                                                   mobileAccount = subscription;
                                                   break;
                                               case OTT:
                                                   otTaccount = subscription;
                                                   break;
                                           }
                                       }
                                       callback.onSuccess(fixeAccount, mobileAccount, otTaccount);
                                   }
                               }
                           }, new rx.functions.Action1<Throwable>() {
                               @Override
                               public void call(Throwable t) {
                                   if (callback != null) {
                                       if (t instanceof AccountService2.AccountException) {
                                           callback.onError((AccountService2.AccountException) t);
                                       } else {
                                           callback.onError(new AccountService2.AccountException(t,
                                                   String.format("getActiveAccounts() - failed (exception: %s)",
                                                           t.getMessage())));
                                       }
                                   }
                               }
                           }
                );
    }

    /**
     * Authenticates with the source and stbCode through accountService.authenticate, passing true
     * as its third argument and a listener that ignores events, then delivers the resulting
     * ServiceInfo2 and syncs.
     */
    public void createSFRAccountFromStbCode(final ServiceInfo2.Source source,
                                            final String stbCode,
                                            final ValueCallback<ServiceInfo2, ServiceException> callback) {
        rx.Observable.fromCallable(new Callable<ServiceInfo2>() {
            @Override
            public ServiceInfo2 call() throws Exception {
                return accountService.authenticate(source, stbCode, true, new EventListener2() {
                    @Override
                    public void onEvent(EventListener2.EventType eventType, String s) {
                        // events are not used here
                    }
                });
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)) // work on the background executor
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()) // deliver results on the main thread
                .subscribe(new rx.functions.Action1<ServiceInfo2>() {
                               @Override
                               public void call(ServiceInfo2 serviceInfo) {
                                   // The callback gets the value first and the sync only starts
                                   // afterwards, so the callback runs before the sync has
                                   // finished.
                                   if (callback != null) {
                                       callback.onValue(serviceInfo);
                                   }

                                   // Sync with no listener and no callback, so a sync failure is
                                   // never reported. A failed authentication skips it entirely.
                                   syncAccountsModification(null, null);
                               }
                           }, new rx.functions.Action1<Throwable>() {
                               @Override
                               public void call(Throwable t) {
                                   if (callback != null) {
                                       // The pass-through check is on ServiceException, the
                                       // callback's error type; other throwables become an
                                       // AccountException, which the callback accepts as a
                                       // ServiceException.
                                       if (t instanceof ServiceException) {
                                           callback.onError((ServiceException) t);
                                       } else {
                                           callback.onError(new AccountService2.AccountException(t,
                                                   String.format("createSFRAccountFromStbCode(...) - failed (exception: %s)",
                                                           t.getMessage())));
                                       }
                                   }
                               }
                           }
                );
    }

    /**
     * Same flow as createSFRAccountFromStbCode, but the account is created from login and password
     * through createAccountByLogin, again passing true before the listener.
     */
    public void createSFRAccountFromCredentials(final ServiceInfo2.Source source,
                                                final ServiceInfo2.Kind kind,
                                                final String login,
                                                final String password,
                                                final ValueCallback<ServiceInfo2, ServiceException> callback) {
        rx.Observable.fromCallable(new Callable<ServiceInfo2>() {
            @Override
            public ServiceInfo2 call() throws Exception {
                return accountService.createAccountByLogin(source, kind, login, password, true, new EventListener2() {
                    @Override
                    public void onEvent(EventListener2.EventType eventType, String s) {
                        // events are not used here
                    }
                });
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)) // work on the background executor
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()) // deliver results on the main thread
                .subscribe(new rx.functions.Action1<ServiceInfo2>() {
                               @Override
                               public void call(ServiceInfo2 serviceInfo) {
                                   if (callback != null) {
                                       callback.onValue(serviceInfo);
                                   }

                                   // As in the other create methods, the sync follows only a
                                   // successful creation.
                                   syncAccountsModification(null, null);
                               }
                           }, new rx.functions.Action1<Throwable>() {
                               @Override
                               public void call(Throwable t) {
                                   if (callback != null) {
                                       if (t instanceof ServiceException) {
                                           callback.onError((ServiceException) t);
                                       } else {
                                           callback.onError(new AccountService2.AccountException(t,
                                                   String.format("createSFRAccountFromCredentials(...) - failed (exception: %s)",
                                                           t.getMessage())));
                                       }
                                   }
                               }
                           }
                );
    }

    /**
     * Looks up the offer for the reference, then subscribes the service, and delivers the
     * resulting Subscription before syncing. Unlike the sibling methods it also supplies an
     * explicit completion action.
     */
    public void createSFRAccountFromGivenAccount(final ServiceInfo2.Source source,
                                                 final Reference reference,
                                                 final ServiceInfo2.Kind kind,
                                                 final boolean storeCredentials,
                                                 final ValueCallback<Subscription, ServiceException> callback) {
        rx.Observable.fromCallable(new Callable<Subscription>() {
            @Override
            public Subscription call() throws Exception {
                // The return value is not used. This call comes before subscribeService; if it
                // throws, subscribeService is never reached and the error action runs instead.
                accountService.findOffer(reference);

                // storeCredentials is forwarded as given rather than fixed to true as in the login
                // and STB-code paths.
                return accountService.subscribeService(source, kind, reference, storeCredentials, new EventListener2() {
                    @Override
                    public void onEvent(EventListener2.EventType eventType, String s) {
                        // events are not used here
                    }
                });
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)) // work on the background executor
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()) // deliver results on the main thread
                .subscribe(new rx.functions.Action1<Subscription>() {
                               @Override
                               public void call(Subscription subscription) {
                                   if (callback != null) {
                                       callback.onValue(subscription);
                                   }

                                   syncAccountsModification(null, null);
                               }
                           }, new rx.functions.Action1<Throwable>() {
                               @Override
                               public void call(Throwable t) {
                                   if (callback != null) {
                                       // Only AccountException passes through here; any other
                                       // ServiceException is wrapped into a new AccountException
                                       // along with a message naming this method.
                                       if (t instanceof AccountService2.AccountException) {
                                           callback.onError((AccountService2.AccountException) t);
                                       } else {
                                           callback.onError(new AccountService2.AccountException(t,
                                                   String.format("createSFRAccountFromGivenAccount(...) - failed (exception: %s)",
                                                           t.getMessage())));
                                       }
                                   }
                               }
                           }, new rx.functions.Action0() {
                               // Completion follows the single value, and the value action has
                               // already delivered it and started the sync.
                               @Override
                               public void call() {
                                   // nothing to do on completion
                               }
                           }
                );
    }

    /**
     * Creates the account from an account name and AuthToken through accountService.createAccount,
     * forwarding storeCredentials, then delivers the Subscription and syncs on success.
     */
    public void createSFRAccountFromAccountName(final ServiceInfo2.Source source,
                                                final ServiceInfo2.Kind kind,
                                                final String accountName,
                                                final AuthToken token,
                                                final boolean storeCredentials,
                                                final ValueCallback<Subscription, ServiceException> callback) {
        rx.Observable.fromCallable(new Callable<Subscription>() {
            @Override
            public Subscription call() throws Exception {
                // The token and accountName are handed over as they are, with no checks in this
                // method.
                return accountService.createAccount(source, kind, accountName, token, storeCredentials, new EventListener2() {
                    @Override
                    public void onEvent(EventListener2.EventType eventType, String s) {
                        // events are not used here
                    }
                });
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)) // work on the background executor
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()) // deliver results on the main thread
                .subscribe(new rx.functions.Action1<Subscription>() {
                               @Override
                               public void call(Subscription subscription) {
                                   if (callback != null) {
                                       callback.onValue(subscription);
                                   }

                                   syncAccountsModification(null, null);
                               }
                           }, new rx.functions.Action1<Throwable>() {
                               @Override
                               public void call(Throwable t) {
                                   if (callback != null) {
                                       if (t instanceof ServiceException) {
                                           callback.onError((ServiceException) t);
                                       } else {
                                           callback.onError(new AccountService2.AccountException(t,
                                                   String.format("createSFRAccountFromAccountName(...) - failed (exception: %s)",
                                                           t.getMessage())));
                                       }
                                   }
                               }
                           }
                );
    }

    /**
     * Obtains the account for the source with accountService.loadAccount, taking nothing from the
     * caller but the source, and treats the result like a newly created account: it is delivered
     * and then synced.
     */
    public void createSFRAccountFromNetwork(final ServiceInfo2.Source source,
                                            final ValueCallback<Subscription, ServiceException> callback) {
        rx.Observable.fromCallable(new Callable<Subscription>() {
            @Override
            public Subscription call() throws Exception {
                return accountService.loadAccount(source, new EventListener2() {
                    @Override
                    public void onEvent(EventListener2.EventType eventType, String s) {
                        // events are not used here
                    }
                });
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)) // work on the background executor
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()) // deliver results on the main thread
                .subscribe(new rx.functions.Action1<Subscription>() {
                               @Override
                               public void call(Subscription subscription) {
                                   if (callback != null) {
                                       callback.onValue(subscription);
                                   }

                                   syncAccountsModification(null, null);
                               }
                           }, new rx.functions.Action1<Throwable>() {
                               @Override
                               public void call(Throwable t) {
                                   if (callback != null) {
                                       if (t instanceof ServiceException) {
                                           callback.onError((ServiceException) t);
                                       } else {
                                           callback.onError(new AccountService2.AccountException(t,
                                                   String.format("createSFRAccountFromNetwork(...) - failed (exception: %s)",
                                                           t.getMessage())));
                                       }
                                   }
                               }
                           }
                );
    }

    /**
     * Runs accountService.updateAccount for the kind with the caller's listener, reports success,
     * then syncs with that same listener.
     */
    public void clearActiveAccount(final ServiceInfo2.Kind kind,
                                   final EventListener2 listener,
                                   final ResultCallback2<ServiceException> callback) {
        rx.Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // A failure here skips both the success callback and the follow-up sync.
                accountService.updateAccount(kind, listener);
                return null;
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)) // work on the background executor
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()) // deliver results on the main thread
                .subscribe(new rx.functions.Action1<Void>() {
                               @Override
                               public void call(Void avoid) {
                                   if (callback != null) {
                                       callback.onSuccess();
                                   }

                                   // Unlike the create methods, this sync forwards the caller's
                                   // listener to the config provider instead of null.
                                   syncAccountsModification(listener, null);
                               }
                           }, new rx.functions.Action1<Throwable>() {
                               @Override
                               public void call(Throwable t) {
                                   if (callback != null) {
                                       if (t instanceof ServiceException) {
                                           callback.onError((ServiceException) t);
                                       } else {
                                           callback.onError(new AccountService2.AccountException(t,
                                                   String.format("clearActiveAccount(...) - failed (exception: %s)",
                                                           t.getMessage())));
                                       }
                                   }
                               }
                           }
                );
    }

    /**
     * Answers by registering a remote-control listener rather than querying once. The callback is
     * reached from onDecoderChanged, so it runs on whatever thread calls the listener and once per
     * decoder-change notification. Each call adds another listener.
     */
    public void checkNcBoxAvailable(final ValueCallback<Boolean, AccountService2.AccountException> callback) {

        // Only a failure while registering the listener lands here; the caller then gets false at
        // once.
        try {
            deviceManager.addListener(new RemoteControl.RemoteControlListener() {

                @Override
                public void onDecoderChanged(DecoderType decoderType) {
                    boolean hasNCBox = false;
                    // Only DECODEUR_FIBRE_ONE_BOX is inspected further; every other decoder type
                    // reports false.
                    switch (decoderType) {
                        case DECODEUR_FIBRE_ONE_BOX:
                            // The key is read at notification time, so it reflects the remote
                            // control's state when the decoder change is reported.
                            RcKey rcKey = deviceManager.getRcKey();
                            hasNCBox = isNcBox(rcKey);
                            break;
                        default:
                            hasNCBox = false;
                    }
                    if (callback != null) {
                        callback.onValue(hasNCBox);
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onValue(false);
            }
        }
    }

    /**
     * Returns true only for an NcBoxInfos whose universeId equals the literal, compared
     * case-sensitively. A null key, another RcKey type, a null universeId or any exception all
     * give false.
     */
    private boolean isNcBox(RcKey rcKey) {
        try {
            // instanceof is false for null, so a missing key needs no separate check before the
            // cast.
            if (rcKey instanceof NcBoxInfos) {
                NcBoxInfos infos = (NcBoxInfos) rcKey;
                // an NC box is recognised by its universe id
                if (infos != null && infos.universeId != null && infos.universeId.equals("NC")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
