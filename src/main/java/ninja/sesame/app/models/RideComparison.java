package ninja.sesame.app.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ride types with their labels, price multipliers and pickup times, per ride service.
 */
public class RideComparison {
    public enum ServiceType {
        LYFT("me.lyft.android"),
        UBER("com.ubercab"),
        ;

        private String packageName;
        ServiceType(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() { return packageName; }
    }

    private final Map<ServiceType, Rides> services = new HashMap<>();

    public RideComparison() {
        for (ServiceType serviceType : ServiceType.values()) {
            services.put(serviceType, new Rides());
        }
    }

    // returns null if the app is not a ride service
    public ServiceType getServiceType(String appId) {
        for (ServiceType serviceType : ServiceType.values()) {
            if (serviceType.getPackageName().equals(appId)) {
                return serviceType;
            }
        }
        return null;
    }

    public synchronized void resetRideIds(ServiceType serviceType) {
        services.get(serviceType).rideIds.clear();
    }

    public synchronized String[] getRideTypes(ServiceType serviceType) {
        List<String> rideIds = services.get(serviceType).rideIds;
        return rideIds.toArray(new String[rideIds.size()]);
    }

    public synchronized void setRideDisplayLabel(ServiceType serviceType, String rideType, String displayLabel) {
        services.get(serviceType).add(rideType).displayLabel = displayLabel;
    }

    public synchronized String getRideDisplayLabel(ServiceType serviceType, String rideType) {
        Ride ride = services.get(serviceType).rides.get(rideType);
        return ride == null || ride.displayLabel == null ? rideType : ride.displayLabel;
    }

    public synchronized void setRidePriceMul(ServiceType serviceType, String rideType, String priceMul) {
        services.get(serviceType).add(rideType).priceMul = priceMul;
    }

    public synchronized String getRidePriceMul(ServiceType serviceType, String rideType) {
        Ride ride = services.get(serviceType).rides.get(rideType);
        return ride == null ? "N/A" : ride.priceMul;
    }

    public synchronized void setRideEtaSeconds(ServiceType serviceType, String rideType, int etaSeconds) {
        services.get(serviceType).add(rideType).etaSeconds = etaSeconds;
    }

    // in seconds; -1 if unknown
    public synchronized int getRideEta(ServiceType serviceType, String rideType) {
        Ride ride = services.get(serviceType).rides.get(rideType);
        return ride == null ? -1 : ride.etaSeconds;
    }

    private static class Rides {
        private final List<String> rideIds = new ArrayList<>();
        private final Map<String, Ride> rides = new HashMap<>();

        private Ride add(String rideType) {
            if (!rideIds.contains(rideType)) {
                rideIds.add(rideType);
            }
            Ride ride = rides.get(rideType);
            if (ride == null) {
                ride = new Ride();
                rides.put(rideType, ride);
            }
            return ride;
        }
    }

    private static class Ride {
        private String displayLabel;
        private String priceMul = "N/A";
        private int etaSeconds = -1;
    }
}
