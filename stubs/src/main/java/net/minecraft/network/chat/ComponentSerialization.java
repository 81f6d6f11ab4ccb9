// Stand-in for the game's net.minecraft.network.chat.ComponentSerialization (only what the mod and the host call).
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

/**
 * The wire form of a component, keeping its structure: contents (plain text, or a translation key
 * with its fallback and arguments), style (colour, italic, click and hover events) and siblings.
 * Translation arguments that are not components travel as their text.
 */
public final class ComponentSerialization {
    private ComponentSerialization() {}

    private static final int MAX_STRING = 262144;
    private static final int MAX_DEPTH = 32;
    private static final int MAX_CHILDREN = 4096;

    /**
     * The game's STREAM_CODEC carries a component as NBT and needs a registry-aware buffer; this
     * one writes its own layout of kind tags, varints and strings to any ByteBuf, so its bytes do
     * not match the game's.
     */
    public static final StreamCodec<ByteBuf, Component> STREAM_CODEC =
            StreamCodec.of((buf, c) -> write(buf, c, 0), buf -> read(buf, 0));

    private static void write(ByteBuf buf, Component c, int depth) {
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Component nested deeper than " + MAX_DEPTH);
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            buf.writeByte(1);
            FriendlyByteBuf.writeUtf(buf, t.getKey(), MAX_STRING);
            buf.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) FriendlyByteBuf.writeUtf(buf, t.getFallback(), MAX_STRING);
            Object[] args = t.getArgs();
            FriendlyByteBuf.writeVarInt(buf, args.length);
            for (Object a : args) write(buf, a instanceof Component ac ? ac : Component.literal(String.valueOf(a)), depth + 1);
        } else {
            buf.writeByte(0);
            FriendlyByteBuf.writeUtf(buf, contents.getPlainText(), MAX_STRING);
        }
        Style s = c.getStyle();
        FriendlyByteBuf.writeVarInt(buf, s.getColor() == null ? 0 : s.getColor().ordinal() + 1);
        buf.writeByte(s.getItalic() == null ? 0 : s.getItalic() ? 2 : 1);
        ClickEvent click = s.getClickEvent();
        buf.writeBoolean(click != null);
        if (click != null) {
            FriendlyByteBuf.writeVarInt(buf, click.getAction().ordinal());
            FriendlyByteBuf.writeUtf(buf, click.getValue(), MAX_STRING);
        }
        Component hover = s.getHoverEvent() == null ? null : s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        buf.writeBoolean(hover != null);
        if (hover != null) write(buf, hover, depth + 1);
        FriendlyByteBuf.writeVarInt(buf, c.getSiblings().size());
        for (Component sib : c.getSiblings()) write(buf, sib, depth + 1);
    }

    private static Component read(ByteBuf buf, int depth) {
        if (depth > MAX_DEPTH) throw new DecoderException("Component nested deeper than " + MAX_DEPTH);
        int kind = buf.readByte();
        MutableComponent m;
        if (kind == 1) {
            String key = FriendlyByteBuf.readUtf(buf, MAX_STRING);
            String fallback = buf.readBoolean() ? FriendlyByteBuf.readUtf(buf, MAX_STRING) : null;
            int n = count(buf);
            Object[] args = new Object[n];
            for (int i = 0; i < n; i++) args[i] = read(buf, depth + 1);
            m = MutableComponent.create(new TranslatableContents(key, fallback, args));
        } else if (kind == 0) {
            m = MutableComponent.create(PlainTextContents.create(FriendlyByteBuf.readUtf(buf, MAX_STRING)));
        } else {
            throw new DecoderException("Unknown component contents kind " + kind);
        }
        int color = FriendlyByteBuf.readVarInt(buf);
        ChatFormatting[] formats = ChatFormatting.values();
        if (color < 0 || color > formats.length || color > 0 && !formats[color - 1].isColor()) {
            throw new DecoderException("Bad component colour " + color);
        }
        int italic = buf.readByte();
        ClickEvent click = null;
        if (buf.readBoolean()) {
            int a = FriendlyByteBuf.readVarInt(buf);
            ClickEvent.Action[] actions = ClickEvent.Action.values();
            if (a < 0 || a >= actions.length) throw new DecoderException("Bad click action " + a);
            click = new ClickEvent(actions[a], FriendlyByteBuf.readUtf(buf, MAX_STRING));
        }
        HoverEvent hover = buf.readBoolean() ? new HoverEvent(HoverEvent.Action.SHOW_TEXT, read(buf, depth + 1)) : null;
        m.setStyle(Style.create(color == 0 ? null : formats[color - 1], italic == 0 ? null : italic == 2, click, hover));
        int n = count(buf);
        for (int i = 0; i < n; i++) m.append(read(buf, depth + 1));
        return m;
    }

    private static int count(ByteBuf buf) {
        int n = FriendlyByteBuf.readVarInt(buf);
        if (n < 0 || n > MAX_CHILDREN) throw new DecoderException("Bad component child count " + n);
        return n;
    }
}
