// Stand-in for Minecraft 1.20.1 (net.minecraft.server.commands.LocateCommand): /locate structure <structure> (op 2), the
// nearest start of the structure within 100 rings of its placement's cells, from the level's chunk generator (a structure
// id only; tags and the biome and point-of-interest searches are not stood in).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.datafixers.util.Pair;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;

public class LocateCommand {
    private static final DynamicCommandExceptionType ERROR_STRUCTURE_INVALID = new DynamicCommandExceptionType(id -> Component.m_237113_("There is no structure with type \"" + id + "\""));
    private static final DynamicCommandExceptionType ERROR_STRUCTURE_NOT_FOUND = new DynamicCommandExceptionType(id -> Component.m_237113_("Could not find a structure of type \"" + id + "\" nearby"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("locate").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("structure").then(Commands.m_82129_("structure", ResourceLocationArgument.m_106984_())
                        .executes(context -> locateStructure(context.getSource(), ResourceLocationArgument.m_107011_(context, "structure"))))));
    }

    private static int locateStructure(CommandSourceStack source, ResourceLocation id) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        Holder<Structure> structure = level.m_9598_().m_175515_(Registries.f_256944_).m_203636_(ResourceKey.m_135785_(Registries.f_256944_, id))
                .orElseThrow(() -> ERROR_STRUCTURE_INVALID.create(id));
        BlockPos from = BlockPos.m_274446_(source.m_81371_());
        ChunkGenerator generator = level.m_7726_().m_8481_();
        // A level without a chunk generator always reports the structure as not found here.
        Pair<BlockPos, Holder<Structure>> found = generator == null ? null : generator.m_223037_(level, HolderSet.direct(structure), from, 100, false);
        if (found == null) throw ERROR_STRUCTURE_NOT_FOUND.create(id);
        BlockPos at = found.getFirst();
        int dx = at.m_123341_() - from.m_123341_(), dz = at.m_123343_() - from.m_123343_();
        int distance = Mth.m_14107_((float) Math.sqrt((float) (dx * dx + dz * dz)));
        // The message is plain text here, while in the game it is a translated message whose
        // coordinates can be clicked to teleport there.
        source.m_288197_(() -> Component.m_237113_("The nearest " + id + " is at [" + at.m_123341_() + ", ~, " + at.m_123343_() + "] (" + distance + " blocks away)"), false);
        return distance;
    }
}
