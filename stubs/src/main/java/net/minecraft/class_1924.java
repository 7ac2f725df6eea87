// Stand-in for Minecraft 1.20.1 EntityView (intermediary class_1924).
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

/** A world view of entities. */
public interface class_1924 {
    /** getOtherEntities: the entities (except {@code except}) whose box meets {@code box} and that pass the predicate. */
    List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate);

    /** getPlayers. */
    List<? extends class_1657> method_18456();
}
