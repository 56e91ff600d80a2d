// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.DefaultVertexFormat): only what is called (the vanilla layouts).
package com.mojang.blaze3d.vertex;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultVertexFormat {
    public static final VertexFormatElement f_85804_ = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.POSITION, 3);
    public static final VertexFormatElement f_85805_ = new VertexFormatElement(0, VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.COLOR, 4);
    public static final VertexFormatElement f_85806_ = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement f_85807_ = new VertexFormatElement(1, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement f_85808_ = new VertexFormatElement(2, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement f_85809_ = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.NORMAL, 3);
    public static final VertexFormatElement f_85810_ = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.PADDING, 1);

    public static final VertexFormat f_85811_ = format("Position", f_85804_, "Color", f_85805_, "UV0", f_85806_, "UV2", f_85808_, "Normal", f_85809_, "Padding", f_85810_);
    public static final VertexFormat f_85812_ = format("Position", f_85804_, "Color", f_85805_, "UV0", f_85806_, "UV1", f_85807_, "UV2", f_85808_, "Normal", f_85809_, "Padding", f_85810_);
    public static final VertexFormat f_85815_ = format("Position", f_85804_, "Color", f_85805_);
    public static final VertexFormat f_85818_ = format("Position", f_85804_, "Color", f_85805_, "UV0", f_85806_);

    private static VertexFormat format(Object... namesAndElements) {
        Map<String, VertexFormatElement> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndElements.length; i += 2) map.put((String) namesAndElements[i], (VertexFormatElement) namesAndElements[i + 1]);
        return new VertexFormat(map);
    }
}
