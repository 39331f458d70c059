package com.welvelia.android.tv.remote.soap;

import com.welvelia.android.upnp.DeviceDescriptionLoader;
import com.welvelia.android.upnp.ResultCallback2;
import com.welvelia.android.upnp.SoapException;
import com.welvelia.android.upnp.SoapExecutor;
import com.welvelia.android.model.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client that invokes the <i>RemoteControl</i> service actions of a remote device.
 */
public class RemoteControlClient2 {

    /**
     * Service type passed with every action invocation.
     */
    private static final String URN_REMOTE_CONTROL = "urn:RemoteControl";

    /**
     * Created on the first getInstance call and kept afterwards.
     */
    private static RemoteControlClient2 instance;

    private static Logger LOG = LoggerFactory.getLogger(RemoteControlClient2.class);

    private final DeviceDescriptionLoader soapClient;

    private final SoapExecutor executor;

    private RemoteControlClient2() {
        soapClient = DeviceDescriptionLoader.getInstance();
        executor = SoapExecutor.getInstance();
    }

    public static RemoteControlClient2 getInstance() {
        if (instance == null) {
            instance = new RemoteControlClient2();
        }
        return instance;
    }

    /**
     * Result tasks go through execute and void tasks through executeAction. The executor delivers
     * the outcome or the error to the callback.
     */
    private <T> void execute(final ResultCallback2<T> callback, final SoapExecutor.Call<T> task) {
        executor.execute(callback, task);
    }

    private <T> void execute(final ResultCallback2<T> callback, final SoapExecutor.Action task) {
        executor.executeAction(callback, task);
    }

    /**
     * Asynchronous form. The blocking overload below does the work inside the executor task.
     */
    public void getPowerState(final Device device, final ResultCallback2<Integer> callback) {
        execute(callback, new SoapExecutor.Call<Integer>() {
            @Override
            public Integer call() throws SoapException {
                return getPowerState(device);
            }
        });
    }

    /**
     * Reads the "powerState" output argument. A missing or non-numeric value makes Integer.valueOf
     * throw NumberFormatException.
     */
    public Integer getPowerState(final Device device) throws SoapException {
        return Integer.valueOf(soapClient.invokeActionByName(device, URN_REMOTE_CONTROL, "getPowerState").getValue("powerState"));
    }

    /**
     * <p>
     * Simule l'appui sur une touche du téléviseur.
     * </p>
     *
     * @param device la description du service distant auquel on se connecte
     * @param key    description du bouton appuyé.
     * @param callback the callback used to return the result (void) back to the caller, or possibly an error state.
     */
    public void keyPress(final Device device, final String key, final ResultCallback2<Void> callback) {
        // Runs the blocking keyPress on the executor, so a SoapException reaches the callback.
        execute(callback, new SoapExecutor.Action() {
            @Override
            public void run() throws SoapException {
                keyPress(device, key);
            }
        });
    }

    /**
     * <p>
     * Simule l'appui sur une touche du téléviseur.
     * </p>
     *
     * @param device la description du service distant auquel on se connecte
     * @param key    description du bouton appuyé.
     */
    public void keyPress(final Device device, final String key) throws SoapException {
        // The action's output is not read. Only a SoapException signals failure.
        soapClient.invokeActionByName(device, URN_REMOTE_CONTROL, "keyPress", key);
    }

    /**
     * <p>
     * Simule le relachement d'un bouton de la télécommande.
     * </p>
     *
     * @param device la description du service distant auquel on se connecte
     * @param key    description du bouton relaché.
     * @param callback the callback used to return the result (boolean) back to the caller,
     *                or possibly an error state.
     */
    public void keyRelease(final Device device, final String key,
                                        final ResultCallback2<Boolean> callback) {
        execute(callback, new SoapExecutor.Call<Boolean>() {
            @Override
            public Boolean call() throws SoapException {
                return keyRelease(device, key);
            }
        });
    }

    /**
     * <p>
     * Simule le relachement d'un bouton de la télécommande.
     * </p>
     *
     * @param device la description du service distant auquel on se connecte
     * @param key    description du bouton relaché.
     */
    public boolean keyRelease(final Device device, final String key) throws SoapException {
        // Boolean.valueOf gives true only for "true", ignoring case. Any other value, or a missing
        // one, gives false.
        return Boolean.valueOf(soapClient.invokeActionByName(device, URN_REMOTE_CONTROL, "keyRelease", key).getValue("success"));
    }

    /**
     * Set service.
     *
     * @param device la description du service distant auquel on se connecte
     * @param key    description du service
     * @param press  description de l'action de presser/relacher le bouton
     * @param callback the callback used to return the result (boolean) back to the caller,
     *                or possibly an error state.
     */
    public void setService(final Device device, final String key,
                                        final String press, final ResultCallback2<Boolean> callback) {
        execute(callback, new SoapExecutor.Call<Boolean>() {
            @Override
            public Boolean call() throws SoapException {
                return setService(device, key, press);
            }
        });
    }

    public boolean setService(final Device device, final String key, final String press) throws SoapException {
        // Same rule as keyRelease: only a "true" output reports success.
        return Boolean.valueOf(soapClient.invokeActionByName(device, URN_REMOTE_CONTROL, "setService", key, press).getValue("success"));
    }


    /**
     * Set volume.
     * <p>
     * Permet de modifier le volume
     *
     * @param device la description du service distant auquel on se connecte
     * @param volume nouveau volume
     * @param callback the callback used to return the result (void) back to the caller,
     *                or possibly an error state.
     */
    public void setVolume(final Device device, final int volume, final ResultCallback2<Void> callback) {
        execute(callback, new SoapExecutor.Action() {
            @Override
            public void run() throws SoapException {
                setVolume(device, volume);
            }
        });
    }

    /**
     * Set volume.
     * <p>
     * Permet de modifier le volume
     *
     * @param device la description du service distant auquel on se connecte
     * @param volume nouveau volume
     */
    public void setVolume(final Device device, final int volume) throws SoapException {
        // The volume is sent as decimal text, so 25 becomes "25". No range check is made here.
        soapClient.invokeActionByName(device, URN_REMOTE_CONTROL, "setVolume", String.valueOf(volume));
    }

}
