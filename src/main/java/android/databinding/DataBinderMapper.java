/*
 * Translates between a layout's root tag, its layout resource id and the binding class for that
 * layout, for the ten layouts of this app. A caller first turns the root view's tag into a layout
 * id with getLayoutId, then passes that id to getDataBinder. The bind method that getDataBinder
 * picks checks the same tag again before it builds the binding. An unknown tag gives 0, and 0 or
 * any other unknown id gives null; convertBrIdToString knows only id 0.
 */
package android.databinding;

import com.garvefen.iwoc.R;
import com.garvefen.iwoc.databinding.*;

/**
 * What the data binding compiler generates into each app: the map from a layout to its binding
 * class, which DataBindingUtil and ViewDataBinding call.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 23;

    public DataBinderMapper() {
    }

    /**
     * Each case hands the root view to that layout's static bind, which throws if the view's tag
     * is not the one getLayoutId maps to this id. For example, R.layout.fragment_main goes to
     * FragmentMainBinding.bind, which wants the tag layout/fragment_main_0.
     */
    public android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        switch(layoutId) {
                case R.layout.fragment_all_devices:
                    return FragmentAllDevicesBinding.bind(view, bindingComponent);
                case R.layout.fragment_device_info:
                    return FragmentDeviceInfoBinding.bind(view, bindingComponent);
                case R.layout.fragment_main:
                    return FragmentMainBinding.bind(view, bindingComponent);
                case R.layout.fragment_update_status:
                    return FragmentUpdateStatusBinding.bind(view, bindingComponent);
                case R.layout.list_header_all_devices:
                    return ListHeaderAllDevicesBinding.bind(view, bindingComponent);
                case R.layout.list_header_devices_in_range:
                    return ListHeaderDevicesInRangeBinding.bind(view, bindingComponent);
                case R.layout.list_item_all_devices:
                    return ListItemAllDevicesBinding.bind(view, bindingComponent);
                case R.layout.list_item_devices_in_range:
                    return ListItemDevicesInRangeBinding.bind(view, bindingComponent);
                case R.layout.list_item_firmware_version:
                    return ListItemFirmwareVersionBinding.bind(view, bindingComponent);
                case R.layout.new_updates_available_control:
                    return NewUpdatesAvailableControlBinding.bind(view, bindingComponent);
        }
        // Any id with no case, including the 0 that an unknown tag produces, gives null rather
        // than an exception.
        return null;
    }

    /**
     * Returns null whatever views and id are passed, so no layout here is bound through this array
     * form.
     */
    android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        return null;
    }

    /**
     * Turns a root view's tag into its layout id, using the same tag strings that each binding's
     * bind method checks.
     */
    int getLayoutId(String tag) {
        // A switch on a null String throws a NullPointerException, so a null tag is turned into 0
        // before the switch.
        if (tag == null) {
            return 0;
        }
        switch(tag) {
            case "layout/fragment_all_devices_0":
                return R.layout.fragment_all_devices;
            case "layout/fragment_device_info_0":
                return R.layout.fragment_device_info;
            case "layout/fragment_main_0":
                return R.layout.fragment_main;
            case "layout/fragment_update_status_0":
                return R.layout.fragment_update_status;
            case "layout/list_header_all_devices_0":
                return R.layout.list_header_all_devices;
            case "layout/list_header_devices_in_range_0":
                return R.layout.list_header_devices_in_range;
            case "layout/list_item_all_devices_0":
                return R.layout.list_item_all_devices;
            case "layout/list_item_devices_in_range_0":
                return R.layout.list_item_devices_in_range;
            case "layout/list_item_firmware_version_0":
                return R.layout.list_item_firmware_version;
            case "layout/new_updates_available_control_0":
                return R.layout.new_updates_available_control;
        }
        // 0 marks an unknown tag, the same value that a null tag gives.
        return 0;
    }

    /**
     * Only id 0 has a name, "_all"; every other id gives null.
     */
    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
