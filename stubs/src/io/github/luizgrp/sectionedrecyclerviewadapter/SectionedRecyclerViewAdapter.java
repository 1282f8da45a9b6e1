// Stand-in for SectionedRecyclerViewAdapter of the sectionedrecyclerviewadapter library, written
// for this project from its callers (fragment/HomeFragment) because no registry serves the library.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Shows its sections one after another in the order they were added. Each section has two view
 * types, header (even) and item (odd). Sections of the same class with the same layouts share
 * their view types, so view holders keep being recycled when the sections are rebuilt.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    private final Map<String, Integer> sectionViewTypes = new HashMap<>();
    private final Map<String, Integer> viewTypeKeys = new HashMap<>();

    /**
     * Returns the generated tag that identifies the section in this adapter.
     */
    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        String key = section.getClass().getName() + "/" + section.getItemResourceId() + "/" + section.getHeaderResourceId();
        Integer viewType = viewTypeKeys.get(key);
        if (viewType == null) {
            // The library gives each added section its own new block of view types, which also
            // covers footer, loading, failed and empty rows. This stub steps by 2, for header and
            // item only, and reuses the pair for an equal key, so a rebuilt list keeps the same
            // view type numbers.
            viewType = viewTypeKeys.size() * 2;
            viewTypeKeys.put(key, viewType);
        }
        sections.put(tag, section);
        sectionViewTypes.put(tag, viewType);
        return tag;
    }

    public void removeAllSections() {
        sections.clear();
        sectionViewTypes.clear();
    }

    /**
     * Adapter position of the header of the section with this tag.
     */
    public int getHeaderPositionInAdapter(String tag) {
        Section target = sections.get(tag);
        if (target == null) {
            throw new IllegalArgumentException("No section with tag " + tag);
        }
        if (!target.hasHeader()) {
            throw new IllegalStateException("Section " + tag + " has no header");
        }
        int position = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            if (entry.getKey().equals(tag)) {
                break;
            }
            position += entry.getValue().getSectionItemsTotal();
        }
        return position;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Every section is counted. The library leaves out sections marked invisible, a state the
        // sections in this stub do not have.
        for (Section section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int viewType = sectionViewTypes.get(entry.getKey());
                // Only header and item rows exist here. The library can also return footer rows
                // and loading, failed or empty state rows for a section.
                return section.hasHeader() && position == start ? viewType : viewType + 1;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        boolean header = viewType % 2 == 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            if (sectionViewTypes.get(entry.getKey()) == viewType - (header ? 0 : 1)) {
                Section section = entry.getValue();
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (header) {
                    View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
                    return section.getHeaderViewHolder(view);
                }
                View view = inflater.inflate(section.getItemResourceId(), parent, false);
                return section.getItemViewHolder(view);
            }
        }
        throw new IllegalArgumentException("Invalid view type " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                if (section.hasHeader()) {
                    if (position == start) {
                        section.onBindHeaderViewHolder(holder);
                    } else {
                        section.onBindItemViewHolder(holder, position - start - 1);
                    }
                } else {
                    section.onBindItemViewHolder(holder, position - start);
                }
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
