// Stand-in for the maker's com.calnolio.identifiable.database.model.search.SearchElementStructureManager: the parts of a
// model a search runs through: the given search elements and everything below them.
package com.calnolio.identifiable.database.model.search;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import com.calnolio.identifiable.database.model.Identifiable;

public final class SearchElementStructureManager implements Iterable<Identifiable> {
    private final List<SearchElement> roots = new ArrayList<>();

    public SearchElementStructureManager(SearchElement root, SearchElement... furtherRoots) {
        roots.add(root);
        roots.addAll(List.of(furtherRoots));
    }

    /**
     * @return the roots and every element below them, each root's tree in depth-first order
     */
    @Override
    public Iterator<Identifiable> iterator() {
        List<Identifiable> elements = new ArrayList<>();
        Deque<Identifiable> pending = new ArrayDeque<>(roots);
        while (!pending.isEmpty()) {
            Identifiable element = pending.pop();
            elements.add(element);
            if (element instanceof SearchElement) {
                List<Identifiable> children = new ArrayList<>(((SearchElement) element).getSearchChildren());
                for (int i = children.size() - 1; i >= 0; i--) {
                    pending.push(children.get(i));
                }
            }
        }
        return elements.iterator();
    }
}
