// Stand-in for Google Play services (no Play services app can run here): a query of the stand-in
// drive; it matches metadata that meets all of its filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> mFilters;

    private Query(List<Filter> filters) {
        mFilters = filters;
    }

    public boolean matches(Metadata metadata) {
        for (Filter filter : mFilters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> mFilters = new ArrayList<Filter>();

        public Builder addFilter(Filter filter) {
            mFilters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(mFilters);
        }
    }
}
