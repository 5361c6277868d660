// Stand-in for the Places SDK (not served): com.google.android.libraries.places.api.model.Place (+ Field, Builder).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** A place; a field that was not requested (see Field) is null. */
public abstract class Place {
    /**
     * The SDK's Field has many more constants; this stub declares only these three.
     */
    public enum Field {
        ID,
        NAME,
        LAT_LNG
    }

    Place() {
    }

    public abstract String getName();

    public abstract LatLng getLatLng();

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String name;
        private LatLng latLng;

        private Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Place build() {
            final String builtName = name;
            final LatLng builtLatLng = latLng;
            return new Place() {
                @Override
                public String getName() {
                    return builtName;
                }

                @Override
                public LatLng getLatLng() {
                    return builtLatLng;
                }
            };
        }
    }
}
