/*
 * Backs a list view of UPnP devices, showing each device's friendly name and an icon loaded from a
 * path in its attributes. Devices keep insertion order and are matched by UDN: addDevice skips a
 * UDN already present, removeDevice drops by UDN, and each actual change calls
 * notifyDataSetChanged. getView reuses the convert view, stores the device as the row tag, and
 * resolves the icon path against the device's base URL when there is one.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.model.Attribute;
import com.welvelia.android.model.Device;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpnpDeviceAdapter extends BaseAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(UpnpDeviceAdapter.class);

    private final List<Device> devices = new LinkedList<Device>();
    private final Executor executor = Executors.newCachedThreadPool();

    @Override
    public int getCount() {
        return devices.size();
    }

    public Device getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when an earlier device is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Device device = getDevice(position);
        View root = convertView;
        // A row is inflated only when no convert view is given; otherwise the old row is rebound,
        // which is why every field is set again below.
        if (root == null) {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            root = inflater.inflate(R.layout.upnp_device, parent, false);
        }

        root.setTag(device);

        TextView tv = (TextView) root.findViewById(R.id.tv_epg_subtitle);
        tv.setText(device.getFriendlyName());


        ImageView iconView = (ImageView) root.findViewById(R.id.tv_epg_image);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);


        // The icon is reloaded unless the icon view's tag is this exact device instance, since the
        // comparison is by identity.
        if (iconView.getTag() != device) {
            List<Attribute> attributes = device.getAttributes();

            // The icon path is taken from the first attribute. For names starting with "LaBox" that
            // have at least four attributes, the fourth is used instead.
            if (attributes.size() > 0) {
                Attribute attribute = attributes.get(0);

                if(device.getFriendlyName().startsWith("LaBox") && attributes.size() >= 4)
                    attribute = attributes.get(3);

                Context context = parent.getContext();
                ImageLoader loader = ImageLoader.getInstance(context);
                // As in the other adapters, this call comes before the new request on the same
                // view.
                loader.into(iconView);

                try {

                    // Any failure while building the URL or starting the load is swallowed, and
                    // the icon stays as it was.
                    loader.loadPath(buildIconUrl(device, attribute).toString()).into(iconView);
                } catch (Exception e) {


                }
            } else {
                // With no attributes the view is handed to the loader and its drawable cleared, so
                // a reused row shows no icon from an earlier device.
                ImageLoader.getInstance(parent.getContext()).into(iconView);
                iconView.setImageDrawable(null);
            }
        }


        return root;
    }

    private URL buildIconUrl(Device edevice, Attribute deviceInformationAttribute) throws MalformedURLException, URISyntaxException {
        String path = deviceInformationAttribute.getValue();
        // With no base URL the path must itself be a full URL. Otherwise it is resolved against
        // the base: a base path of /dev/desc.xml with icon path icon.png yields /dev/icon.png on
        // the same host, and a path starting with a slash replaces the whole base path.
        return    TextUtils.isEmpty(  edevice.getBaseUrl()) ? new URL(path) : new URI(  edevice.getBaseUrl()).resolve(path).toURL();
    }

    public void clear() {
        devices.clear();

        notifyDataSetChanged();
    }

    /**
     * Devices are deduplicated by UDN, so a second device with the same UDN is dropped. The list is
     * notified only when something changes.
     */
    public void addDevice(Device device) {

        // The lookup is a linear scan over the devices.
        Device existed = findDevice(device.getUdn());

        if (existed == null) {
            devices.add(device);

            notifyDataSetChanged();
        }
    }

    /**
     * The id is compared with each device's UDN.
     */
    public void removeDevice(String id) {
        Device device = findDevice(id);
        if (device != null) {
            devices.remove(device);

            notifyDataSetChanged();
        }
    }

    private Device findDevice(String id) {
        Device element = null;
        Iterator<Device> elements = devices.iterator();
        while (elements.hasNext()) {
            Device e = elements.next();
            // TextUtils.equals treats two nulls as equal, so a null id matches the first device
            // without a UDN.
            if (TextUtils.equals(id, e.getUdn())) {
                element = e;
                break;
            }
        }

        return element;
    }
}
