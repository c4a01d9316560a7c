package com.milatra.applock.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.milatra.applock.utils.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wraps the app list and puts a header row before each section. Positions past the headers map to
 * the wrapped adapter. The filter keeps the apps whose name contains the query, ignoring case.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final int SECTION_TYPE = 0;

    private final Context context;
    private final int sectionResourceId;
    private final int textResourceId;
    private final SimpleAdapter baseAdapter;
    private final List<AppInfo> allApps;
    private Section[] givenSections = new Section[0];
    private final SparseArray<Section> sections = new SparseArray<>();

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              SimpleAdapter baseAdapter, List<AppInfo> allApps) {
        this.context = context;
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.baseAdapter = baseAdapter;
        this.allApps = allApps;
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public static class Section {
        final int firstPosition;
        final CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public void setSections(Section[] sections) {
        givenSections = sections;
        placeSections(sections, null);
    }

    /**
     * Puts each header at its section's first row; with a filtered list, firstPositions gives
     * where each section now starts.
     */
    private void placeSections(Section[] given, int[] firstPositions) {
        sections.clear();
        for (int i = 0; i < given.length; i++) {
            int first = firstPositions == null ? given[i].firstPosition : firstPositions[i];
            sections.append(first + i, given[i]);
        }
        notifyDataSetChanged();
    }

    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.keyAt(i) > sectionedPosition) {
                break;
            }
            offset--;
        }
        return sectionedPosition + offset;
    }

    private boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position) ? SECTION_TYPE : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(context).inflate(sectionResourceId, parent, false);
            return new SectionViewHolder(view, textResourceId);
        }
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(sections.get(position).title);
        } else {
            baseAdapter.onBindViewHolder((SimpleAdapter.AppViewHolder) holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemCount() {
        return baseAdapter.getItemCount() + sections.size();
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            private int[] firstPositions;

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                List<AppInfo> matches = new ArrayList<>();
                int[] positions = new int[givenSections.length];
                for (int i = 0; i < allApps.size(); i++) {
                    if (allApps.get(i).appName.toLowerCase(Locale.getDefault()).contains(query)) {
                        for (int s = 0; s < givenSections.length; s++) {
                            if (i < givenSections[s].firstPosition) {
                                positions[s]++;
                            }
                        }
                        matches.add(allApps.get(i));
                    }
                }
                firstPositions = positions;
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                baseAdapter.setApps((List<AppInfo>) results.values);
                placeSections(givenSections, firstPositions);
            }
        };
    }
}
