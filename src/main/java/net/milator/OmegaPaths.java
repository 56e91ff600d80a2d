/*
 * Plans a route of points from a to b for entity e inside a server level, and returns an empty
 * list when there is no route. find runs A* over single face-neighbour steps between block
 * centres. launch first tries a fixed hook of two-block moves along the look direction and passes
 * the rest to find. Each segment is checked with clear, and compress merges the resulting points.
 */
package net.milator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class OmegaPaths {
    private record Node(BlockPos at, double cost, double estimate) {}

    static boolean clear(ServerLevel l, Entity e, Vec3 a, Vec3 b) {
        // The segment is sampled n + 1 times at fractions i / n from 0 to 1, one step per four
        // units of the first value; a value of 10 gives n = 3 and samples at 0, 1/3, 2/3 and 1.
        int n = Math.max(1, (int)Math.ceil(a.m_82554_(b) / 4.0));

        for (int i = 0; i <= n; i++) {
            if (!l.m_46805_(BlockPos.m_274446_(a.m_165921_(b, i / (double)n)))) return false;
        }

        // Once every sample passes the level check, the segment also needs a ray clip against
        // block colliders, ignoring fluids, that hits nothing.
        return l.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).m_6662_() == HitResult.Type.MISS;
    }

    static double heuristic(BlockPos a, BlockPos b) {
        // Each face step changes one coordinate by one and costs 1, so this sum never exceeds the
        // true step count; from (0,0,0) to (3,-2,1) it gives 6.
        return Math.abs(a.m_123341_() - b.m_123341_()) + Math.abs(a.m_123342_() - b.m_123342_()) + Math.abs(a.m_123343_() - b.m_123343_());
    }

    // A* over block centres, limited to a box around start and goal and a fixed number of expansions.
    static List<Vec3> find(ServerLevel l, Entity e, Vec3 a, Vec3 b) {
        BlockPos s = BlockPos.m_274446_(a), g = BlockPos.m_274446_(b);

        // Ends early, before any search, when either end fails the level check or the value
        // between a and b exceeds 6400.
        if (!l.m_46805_(s) || !l.m_46805_(g) || a.m_82557_(b) > 6400.0) return List.of();
        // When a cannot reach its own block centre, the search cannot start there, so only the
        // straight segment from a to b is tried.
        if (!clear(l, e, a, s.m_252807_())) return clear(l, e, a, b) ? List.of(a, b) : List.of();

        // Nodes are ordered by cost plus estimate; on a tie, the node with the smaller estimate,
        // nearer the goal, comes first.
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble((Node n) -> n.cost + n.estimate).thenComparingDouble(Node::estimate));
        Map<BlockPos, Double> costs = new HashMap<>();
        Map<BlockPos, BlockPos> parents = new HashMap<>();
        costs.put(s, 0.0);
        open.add(new Node(s, 0.0, heuristic(s, g)));
        int expanded = 0;

        // The cap counts every poll, including stale entries skipped below, so at most 768 nodes
        // are taken from the queue.
        while (!open.isEmpty() && expanded++ < 768) {
            Node node = open.poll();
            // A block is queued again whenever a cheaper cost is found, so an older entry with a
            // higher cost is skipped here.
            if (node.cost > costs.getOrDefault(node.at, Double.MAX_VALUE)) continue;

            if (node.at.equals(g)) {
                // The last leg from the goal's block centre to b must also be clear, or no route
                // is returned.
                if (!clear(l, e, g.m_252807_(), b)) return List.of();
                List<Vec3> route = new ArrayList<>();

                // The start has no parent, so the walk back through the parents must stop on
                // reaching s.
                for (BlockPos p = g; true; p = parents.get(p)) {
                    route.add(p.m_252807_());
                    if (p.equals(s)) break;
                }

                Collections.reverse(route);
                List<Vec3> full = new ArrayList<>();
                full.add(a);
                full.addAll(route);
                full.add(b);
                return compress(full);
            }

            for (Direction d : Direction.values()) {
                BlockPos p = node.at.m_121945_(d);

                // Neighbours outside the level's two height limits, or more than 100 steps from
                // the start by the estimate, are skipped.
                if (p.m_123342_() <= l.m_141937_() || p.m_123342_() >= l.m_151558_() || heuristic(s, p) > 100.0) continue;

                // Neighbours must stay within five blocks of the box spanned by start and goal on
                // all three axes.
                if (p.m_123341_() < Math.min(s.m_123341_(), g.m_123341_()) - 5 || p.m_123341_() > Math.max(s.m_123341_(), g.m_123341_()) + 5
                        || p.m_123343_() < Math.min(s.m_123343_(), g.m_123343_()) - 5 || p.m_123343_() > Math.max(s.m_123343_(), g.m_123343_()) + 5
                        || p.m_123342_() < Math.min(s.m_123342_(), g.m_123342_()) - 5 || p.m_123342_() > Math.max(s.m_123342_(), g.m_123342_()) + 5) continue;

                double cost = node.cost + 1.0;
                // A neighbour is kept only when the new cost beats the stored one, it passes the
                // level's m_6857_ check and the step to it is clear.
                if (cost >= costs.getOrDefault(p, Double.MAX_VALUE) || !l.m_6857_().m_61937_(p) || !clear(l, e, node.at.m_252807_(), p.m_252807_())) continue;

                costs.put(p, cost);
                parents.put(p, node.at);
                open.add(new Node(p, cost, heuristic(p, g)));
            }
        }

        return List.of();
    }

    // Tries a short hook along the dominant look axis first, then falls back to a direct search.
    static List<Vec3> launch(ServerLevel l, Entity e, Vec3 a, Vec3 b, Vec3 look) {
        BlockPos origin = BlockPos.m_274446_(a);
        // Ties between the two horizontal look components go to the z branch, and a zero component
        // counts as positive; look (0.9, 0, -0.1) gives x, d = 1 and first two blocks along +x.
        boolean x = Math.abs(look.f_82479_) > Math.abs(look.f_82481_);
        int d = x ? look.f_82479_ >= 0 ? 1 : -1 : look.f_82481_ >= 0 ? 1 : -1;
        Vec3 first = origin.m_7918_(x ? d * 2 : 0, 0, x ? 0 : d * 2).m_252807_();
        // The second offset is always +2 on the other horizontal axis, whichever way the look
        // points.
        Vec3 second = first.m_82520_(x ? 0 : 2, 0, x ? 2 : 0);

        if (clear(l, e, a, origin.m_252807_()) && clear(l, e, origin.m_252807_(), first) && clear(l, e, first, second)) {
            List<Vec3> rest = find(l, e, second, b);

            if (!rest.isEmpty()) {
                List<Vec3> route = new ArrayList<>();
                route.add(a);
                route.add(origin.m_252807_());
                route.add(first);
                route.add(second);
                // The first point of rest is second itself, since every non-empty result of find
                // begins with its start point, so it is skipped to avoid a repeat.
                route.addAll(rest.subList(1, rest.size()));
                return compress(route);
            }
        }

        // Runs when a hook leg is blocked or no route exists from second, so the direct search is
        // the only fallback.
        return find(l, e, a, b);
    }

    // Drops duplicate points and middle points of straight runs.
    static List<Vec3> compress(List<Vec3> path) {
        List<Vec3> out = new ArrayList<>();

        for (Vec3 p : path) {
            // A point whose m_82557_ value against the last kept point is below 1.0E-8 counts as a
            // duplicate and is skipped.
            if (!out.isEmpty() && out.get(out.size() - 1).m_82557_(p) < 1.0E-8) continue;
            int n = out.size();

            // Only the point kept just before p can be removed, never the first one, so the
            // route's first point always survives and the last input point, or an equal one, ends
            // the list.
            if (n > 1) {
                Vec3 before = out.get(n - 1).m_82546_(out.get(n - 2));
                Vec3 after = p.m_82546_(out.get(n - 1));
                if (before.m_82526_(after) > 0.0 && before.m_82537_(after).m_82556_() < 1.0E-8) out.remove(n - 1);
            }

            out.add(p);
        }

        return out;
    }
}
