// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.arguments.coordinates.Vec3Argument): three world coordinates,
// each a number or ~ with an optional offset from the source's position; a whole x or z number names the block's centre.
// Local coordinates (^) are not stood in.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Coordinates> {
    /**
     * Both messages are literal English text here, where the game's coordinate errors use
     * translation keys, so every client sees this wording whatever its language.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(Component.m_237113_("Incomplete (expected 3 coordinates)"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE = new SimpleCommandExceptionType(Component.m_237113_("Expected a coordinate"));

    public static Vec3Argument m_120841_() { return new Vec3Argument(); }
    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).m_6955_(context.getSource());
    }

    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] x = coordinate(reader, true);
        separator(reader, start);
        double[] y = coordinate(reader, false);
        separator(reader, start);
        double[] z = coordinate(reader, true);
        return source -> {
            Vec3 at = source.m_81371_();
            return new Vec3(x[1] + x[0] * at.f_82479_, y[1] + y[0] * at.f_82480_, z[1] + z[0] * at.f_82481_);
        };
    }

    private static void separator(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
    }

    /** {1, offset} for a relative coordinate, {0, value} for an absolute one. */
    private static double[] coordinate(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (!reader.canRead()) throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        int start = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
        if (!relative && start == reader.getCursor()) throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        if (!relative && centerCorrect && !reader.getString().substring(start, reader.getCursor()).contains(".")) value += 0.5;
        return new double[] {relative ? 1 : 0, value};
    }
}
