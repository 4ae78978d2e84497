/*
 * Checks that MatchSuccessOutput pairs each name with the image added alongside it, keeping both
 * in call order.
 */
package com.cydelia.bluetoothui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class MatchSuccessOutputTest {

    @Test
    void addImageKeepsEachNameWithItsImage() {
        MatchSuccessOutput output = new MatchSuccessOutput();
        BufferedImage face = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        BufferedImage finger = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        output.addImage(face, "face");
        output.addImage(finger, "right index");
        assertEquals(List.of("face", "right index"), output.getNames());
        // Identity checks are needed here: the two fresh 1x1 images have equal pixels, so only
        // assertSame tells them apart.
        assertSame(face, output.getBitmaps().get(0));
        assertSame(finger, output.getBitmaps().get(1));
    }
}
