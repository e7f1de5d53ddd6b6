/*
 * Runs Main.main end to end on a copy of the Drill.sbc test resource and checks the files it
 * writes beside that copy. Each test copies the sample with sample(), passes its path and a
 * display name (plus an optional mode word) to main, then reads outputs back with read() and
 * asserts on substrings. Default mode must produce 2x, 4x and 8x tier files with scaled values;
 * "weapon" must produce three renamed variants with values untouched. Bad arguments must leave
 * only the copied sample behind.
 */
package eu.solronix.multi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest
{
    /**
     * JUnit supplies a fresh empty directory for each test, so the file counts asserted below
     * start from the single sample copy.
     */
    @TempDir
    Path dir;

    /**
     * Files.copy without options throws if Drill.sbc already exists, so call this at most once per
     * test.
     */
    private Path sample() throws IOException {
        try (InputStream in = MainTest.class.getResourceAsStream("/Drill.sbc")) {
            Path file = dir.resolve("Drill.sbc");
            Files.copy(in, file);
            return file;
        }
    }

    private String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void toolTiersAreRenamedAndScaled() throws IOException {
        Main.main(new String[]{sample().toString(), "Bohrgerät"});

        // Compared with the values the weapon test expects unchanged (build time 10, capacity 50),
        // tiers scale them: capacity 100 at 2x and 400 at 8x, build time 15, 23, 34, and range
        // rises 120, 150, 180.
        String x2 = read("Drill2x.sbc");
        assertTrue(x2.contains("<SubtypeId>LargeDrill2x</SubtypeId>"));
        assertTrue(x2.contains("<Icon>Textures\\Drill2x.dds</Icon>"));
        assertTrue(x2.contains("<BlockPairName>Drill2x</BlockPairName>"));
        assertTrue(x2.contains("<WeaponDefinitionId Subtype=\"DrillWeapon2x\"/>"));
        // The newline and twelve-space indent are part of the match, so GuiVisible must be
        // inserted directly after DisplayName with this exact layout.
        assertTrue(x2.contains("<DisplayName>Enhanced Bohrgerät</DisplayName>\n            <GuiVisible>false</GuiVisible>"));
        assertFalse(x2.contains("BlockVariant"));
        assertTrue(x2.contains("<Description>Baut Erz ab, auch für Stahlplatten</Description>"));
        assertTrue(x2.contains("<Component Subtype=\"Tech2x\" Count=\"2\"/>"));
        assertTrue(x2.contains("<Component Subtype=\"SteelPlate\" Count=\"5\"/>"));
        assertTrue(x2.contains("<Component Subtype=\"Motor\" Count=\"12\"/>"));
        assertTrue(x2.contains("<BuildTimeSeconds>15</BuildTimeSeconds>"));
        assertTrue(x2.contains("<MaxRangeMeters>120</MaxRangeMeters>"));
        assertTrue(x2.contains("<Capacity>100</Capacity>"));

        String x4 = read("Drill4x.sbc");
        assertTrue(x4.contains("<DisplayName>Proficient Bohrgerät</DisplayName>"));
        assertTrue(x4.contains("<BuildTimeSeconds>23</BuildTimeSeconds>"));
        assertTrue(x4.contains("<MaxRangeMeters>150</MaxRangeMeters>"));

        String x8 = read("Drill8x.sbc");
        assertTrue(x8.contains("<DisplayName>Elite Bohrgerät</DisplayName>"));
        assertTrue(x8.contains("<Component Subtype=\"Tech8x\" Count=\"4\"/>"));
        assertTrue(x8.contains("<BuildTimeSeconds>34</BuildTimeSeconds>"));
        assertTrue(x8.contains("<MaxRangeMeters>180</MaxRangeMeters>"));
        assertTrue(x8.contains("<Capacity>400</Capacity>"));
    }

    @Test
    void weaponVariantsAreRenamedOnly() throws IOException {
        Main.main(new String[]{sample().toString(), "Bohrgerät", "weapon"});

        // Each row holds the file-name suffix, the SubtypeId and BlockPairName suffix, and the
        // expected display name.
        String[][] variants = {
            {"rapid", "Rapid", "Rapid Fire Bohrgerät"},
            {"precise", "Precise", "Precise Bohrgerät"},
            {"ultimate", "Ultimate", "Ultimate Bohrgerät"}
        };
        for (String[] v : variants) {
            String content = read("Drill_" + v[0] + ".sbc");
            assertTrue(content.contains("<SubtypeId>LargeDrill" + v[1] + "</SubtypeId>"), v[0]);
            assertTrue(content.contains("<BlockPairName>Drill" + v[1] + "</BlockPairName>"), v[0]);
            assertTrue(content.contains("<DisplayName>" + v[2] + "</DisplayName>"), v[0]);
            assertTrue(content.contains("<Icon>Textures\\Drill_" + v[0] + ".dds</Icon>"), v[0]);
            // The space before "/>" shows the component line is copied as is, unlike the rewritten
            // tier components.
            assertTrue(content.contains("<Component Subtype=\"SteelPlate\" Count=\"3\" />"), v[0]);
            assertTrue(content.contains("<BuildTimeSeconds>10</BuildTimeSeconds>"), v[0]);
            assertTrue(content.contains("<Capacity>50</Capacity>"), v[0]);
            assertTrue(content.contains("auch für Stahlplatten"), v[0]);
        }
    }

    @Test
    void fewerThanTwoArgumentsWritesNothing() throws IOException {
        Path file = sample();
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Stderr is captured as UTF-8 with autoflush so the German message with "ü" compares
        // exactly; the finally restores it for later tests.
        System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Main.main(new String[]{file.toString()});
        } finally {
            System.setErr(err);
        }
        assertEquals("Es müssen mindesten 2 Argumente gegeben werden!", buffer.toString(StandardCharsets.UTF_8).trim());
        // A count of one means main wrote no output file.
        assertEquals(1, Files.list(dir).count());
    }

    @Nested
    class Rules
    {
        @Test
        void emptySubtypeTakesTypeIdWithDefault() throws IOException {
            Path file = sample();
            // The self-closing empty SubtypeId forces the fallback; running with LF then CRLF
            // endings checks that the rewrite works with either line ending.
            String empty = Files.readString(file).replace("<SubtypeId>LargeDrill</SubtypeId>", "<SubtypeId />");
            for (String ending : new String[]{"\n", "\r\n"}) {
                Files.writeString(file, empty.replace("\n", ending));

                Main.main(new String[]{file.toString(), "Drill"});

                assertTrue(read("Drill2x.sbc").contains("<SubtypeId>DrillDefault2x</SubtypeId>"), ending);
                assertTrue(read("Drill8x.sbc").contains("<SubtypeId>DrillDefault8x</SubtypeId>"), ending);
            }
        }

        @Test
        void unknownTypeWritesNothing() throws IOException {
            // "armor" is not a recognised mode word.
            Main.main(new String[]{sample().toString(), "Drill", "armor"});

            assertEquals(1, Files.list(dir).count());
        }
    }
}
