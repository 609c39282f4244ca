package it.infofactory.iot.core.ble.scan;

import com.polidea.rxandroidble.scan.ScanFilter;

public class ShowAllFilter implements IFilter {

    /**
     * Default filter that do nothing, it looks like it's not possible to create ScanFilter with no params
     * @return array with only default filter
     */
    @Override
    public ScanFilter[] create() {
        // An empty filter matches every device, allowing an explicit filter list that excludes
        // nothing.
        return new ScanFilter[]{
                new ScanFilter.Builder().build()};
    }
}
