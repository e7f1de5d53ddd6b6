/*
 * Generates three tiered copies of a block definition file named on the command line, using regex
 * text substitution on its XML rather than parsing it. main picks the tool or weapon path from the
 * optional third argument. Each path reads the source once, derives three variant strings that
 * differ only in suffixes and labels, and writes them beside the source. The tool path then reads
 * its three outputs back and rescales numeric values line by line, so its writes must come before
 * that pass; the weapon path leaves numbers unchanged.
 */
package eu.solronix.multi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class Main
{

    /**
     * Arguments are the source path, the base display name and an optional kind. The kind is read
     * only when exactly three arguments are given, so a fourth argument makes it null and selects
     * tools. A kind other than tool or weapon writes nothing.
     */
    public static void main( String[] args ) throws FileNotFoundException, IOException {
        if(args.length < 2) {
            System.err.println("Es müssen mindesten 2 Argumente gegeben werden!");
            return;
        }

        String fileName = args[0];
        String name = args[1];
        String type = args.length == 3 ? args[2] : null;

        File base = new File(fileName);
        // getParentFile is null for a bare file name; File(File, String) with a null parent then
        // resolves the outputs relative to the working directory, like the source.
        File basePath = base.getParentFile();

        if(type == null || type.equals("tool")) {
            System.out.println("Erstelle Tools");
            tool(name, base, basePath);
        } else if(type.equals("weapon")) {
            System.out.println("Erstelle Waffen");
            weapon(name, base, basePath);
        }

    }

    /**
     * Builds the rapid, precise and ultimate variants. Each replaceAll acts on the whole file, so
     * every matching element is changed, not just the first.
     */
    private static void weapon(String name, File base, File basePath) throws IOException, FileNotFoundException {
        StringWriter sw = new StringWriter();
        try (FileReader reader = new FileReader(base, StandardCharsets.UTF_8)) {
            IOUtils.copy(reader, sw);
        }

        String baseFile = sw.toString();

        String[] content = new String[]{
            baseFile,
            baseFile,
            baseFile
        };

        // Example: Drill.sbc gives Drill_rapid.sbc, Drill_precise.sbc and Drill_ultimate.sbc in
        // the source's folder.
        File[] files = new File[]{
            new File(basePath, base.getName().replace(".sbc", "_rapid.sbc")),
            new File(basePath, base.getName().replace(".sbc", "_precise.sbc")),
            new File(basePath, base.getName().replace(".sbc", "_ultimate.sbc"))
        };

        // Variants drop the block variant list and are hidden from the GUI
        for (int i = 0; i < content.length; i++) {
            // Because . excludes line breaks, the leading .* only eats the opening tag's
            // indentation, while the character class, which includes \s, spans lines. The element
            // is removed only if its body holds nothing but word characters, whitespace, angle
            // brackets and slashes, so a body with quotes or = stays.
            content[i] = content[i].replaceAll(".*<BlockVariants>([\\n\\r\\t\\w\\d\\s<>/]*)</BlockVariants>", "");
            // Runs before the display names are replaced below; those patterns touch only the
            // DisplayName element, so the inserted GuiVisible line survives.
            content[i] = content[i].replaceAll("(<DisplayName>.*</DisplayName>)", "$1\n            <GuiVisible>false</GuiVisible>");
        }
        // The suffix is added only to a SubtypeId that follows an Id opening tag with just tags,
        // word characters and whitespace in between: TypeId Drill with SubtypeId Big gives
        // BigRapid. A self-closing SubtypeId has no closing tag and is left alone.
        content[0] = content[0].replaceAll("(<Id>[\\n\\r\\t <>\\w/]*<SubtypeId>.*)(</SubtypeId>)", "$1Rapid$2");
        content[1] = content[1].replaceAll("(<Id>[\\n\\r\\t <>\\w/]*<SubtypeId>.*)(</SubtypeId>)", "$1Precise$2");
        content[2] = content[2].replaceAll("(<Id>[\\n\\r\\t <>\\w/]*<SubtypeId>.*)(</SubtypeId>)", "$1Ultimate$2");
        
        // The greedy first .* runs to the last backslash, so only the base name is kept and its
        // folder becomes Textures: Textures\GUI\Icons\Gun.dds becomes Textures\Gun_rapid.dds. The
        // four backslashes stand for one literal backslash in both pattern and replacement.
        content[0] = content[0].replaceAll("<Icon>.*\\\\(.*).dds</Icon>", "<Icon>Textures\\\\$1_rapid.dds</Icon>");
        content[1] = content[1].replaceAll("<Icon>.*\\\\(.*).dds</Icon>", "<Icon>Textures\\\\$1_precise.dds</Icon>");
        content[2] = content[2].replaceAll("<Icon>.*\\\\(.*).dds</Icon>", "<Icon>Textures\\\\$1_ultimate.dds</Icon>");
        
        // name becomes part of the replacement text, where a $ or backslash is read as group or
        // escape syntax.
        content[0] = content[0].replaceAll("<DisplayName>.*</DisplayName>", "<DisplayName>Rapid Fire " + name + "</DisplayName>");
        content[1] = content[1].replaceAll("<DisplayName>.*</DisplayName>", "<DisplayName>Precise " + name + "</DisplayName>");
        content[2] = content[2].replaceAll("<DisplayName>.*</DisplayName>", "<DisplayName>Ultimate " + name + "</DisplayName>");
        
        content[0] = content[0].replaceAll("<BlockPairName>(.*)</BlockPairName>", "<BlockPairName>$1Rapid</BlockPairName>");
        content[1] = content[1].replaceAll("<BlockPairName>(.*)</BlockPairName>", "<BlockPairName>$1Precise</BlockPairName>");
        content[2] = content[2].replaceAll("<BlockPairName>(.*)</BlockPairName>", "<BlockPairName>$1Ultimate</BlockPairName>");

        content[0] = content[0].replaceAll("<WeaponDefinitionId Subtype=\"(.*)\" ?/>", "<WeaponDefinitionId  Subtype=\"$1Rapid\"/>");
        content[1] = content[1].replaceAll("<WeaponDefinitionId Subtype=\"(.*)\" ?/>", "<WeaponDefinitionId  Subtype=\"$1Precise\"/>");
        content[2] = content[2].replaceAll("<WeaponDefinitionId Subtype=\"(.*)\" ?/>", "<WeaponDefinitionId  Subtype=\"$1Ultimate\"/>");

        Files.writeString(files[0].toPath(), content[0]);
        Files.writeString(files[1].toPath(), content[1]);
        Files.writeString(files[2].toPath(), content[2]);
    }

    /**
     * Builds the 2x, 4x and 8x tiers labelled Enhanced, Proficient and Elite: text renames and an
     * extra tech component first, then, after writing, a pass that scales numbers per tier.
     */
    private static void tool(String name, File base, File basePath) throws IOException, FileNotFoundException {
        StringWriter sw = new StringWriter();
        try (FileReader reader = new FileReader(base, StandardCharsets.UTF_8)) {
            IOUtils.copy(reader, sw);
        }

        String baseFile = sw.toString();

        String[] content = new String[]{
            baseFile,
            baseFile,
            baseFile
        };

        File[] files = new File[]{
            new File(basePath, base.getName().replace(".sbc", "2x.sbc")),
            new File(basePath, base.getName().replace(".sbc", "4x.sbc")),
            new File(basePath, base.getName().replace(".sbc", "8x.sbc"))
        };

        // Variants drop the block variant list, are hidden from the GUI and get a subtype if the base has none
        for (int i = 0; i < content.length; i++) {
            content[i] = content[i].replaceAll(".*<BlockVariants>([\\n\\r\\t\\w\\d\\s<>/]*)</BlockVariants>", "");
            content[i] = content[i].replaceAll("(<DisplayName>.*</DisplayName>)", "$1\n            <GuiVisible>false</GuiVisible>");
            // Fills a self-closing SubtypeId on the line after TypeId with the type plus Default,
            // keeping the captured line break and indent, so the suffix step below finds a closing
            // tag: Drill gives DrillDefault, later DrillDefault2x.
            content[i] = content[i].replaceAll("<TypeId>(.*)</TypeId>(\r?\n *)<SubtypeId ?/>", "<TypeId>$1</TypeId>$2<SubtypeId>$1Default</SubtypeId>");
        }
        
        // The added component starts at Count 1 but goes through the scaling loop like the others,
        // ending at ceil(1×1.5)=2, ceil(1×2.25)=3 and ceil(1×3.375)=4.
        content[0] = content[0].replaceAll("(<Components>)", "$1\n                <Component Subtype=\"Tech2x\" Count=\"1\"/>");
        content[1] = content[1].replaceAll("(<Components>)", "$1\n                <Component Subtype=\"Tech4x\" Count=\"1\"/>");
        content[2] = content[2].replaceAll("(<Components>)", "$1\n                <Component Subtype=\"Tech8x\" Count=\"1\"/>");
        
        // Java reads $12 as group 1 followed by a literal 2 because the pattern has only two
        // groups, so these append 2x, 4x and 8x; the same holds for the one-group replacements
        // below.
        content[0] = content[0].replaceAll("(<Id>[\\n\\r\\t <>\\w/]*<SubtypeId>.*)(</SubtypeId>)", "$12x$2");
        content[1] = content[1].replaceAll("(<Id>[\\n\\r\\t <>\\w/]*<SubtypeId>.*)(</SubtypeId>)", "$14x$2");
        content[2] = content[2].replaceAll("(<Id>[\\n\\r\\t <>\\w/]*<SubtypeId>.*)(</SubtypeId>)", "$18x$2");
        
        content[0] = content[0].replaceAll("<Icon>.*\\\\(.*).dds</Icon>", "<Icon>Textures\\\\$12x.dds</Icon>");
        content[1] = content[1].replaceAll("<Icon>.*\\\\(.*).dds</Icon>", "<Icon>Textures\\\\$14x.dds</Icon>");
        content[2] = content[2].replaceAll("<Icon>.*\\\\(.*).dds</Icon>", "<Icon>Textures\\\\$18x.dds</Icon>");
        
        content[0] = content[0].replaceAll("<DisplayName>.*</DisplayName>", "<DisplayName>Enhanced " + name + "</DisplayName>");
        content[1] = content[1].replaceAll("<DisplayName>.*</DisplayName>", "<DisplayName>Proficient " + name + "</DisplayName>");
        content[2] = content[2].replaceAll("<DisplayName>.*</DisplayName>", "<DisplayName>Elite " + name + "</DisplayName>");
        
        content[0] = content[0].replaceAll("<BlockPairName>(.*)</BlockPairName>", "<BlockPairName>$12x</BlockPairName>");
        content[1] = content[1].replaceAll("<BlockPairName>(.*)</BlockPairName>", "<BlockPairName>$14x</BlockPairName>");
        content[2] = content[2].replaceAll("<BlockPairName>(.*)</BlockPairName>", "<BlockPairName>$18x</BlockPairName>");

        // Here the subtype must consist of word characters only.
        content[0] = content[0].replaceAll("<WeaponDefinitionId Subtype=\"(\\w+)\" ?/>", "<WeaponDefinitionId Subtype=\"$12x\"/>");
        content[1] = content[1].replaceAll("<WeaponDefinitionId Subtype=\"(\\w+)\" ?/>", "<WeaponDefinitionId Subtype=\"$14x\"/>");
        content[2] = content[2].replaceAll("<WeaponDefinitionId Subtype=\"(\\w+)\" ?/>", "<WeaponDefinitionId Subtype=\"$18x\"/>");

        Files.writeString(files[0].toPath(), content[0]);
        Files.writeString(files[1].toPath(), content[1]);
        Files.writeString(files[2].toPath(), content[2]);
        
        // Each pattern is applied to one line at a time, so a value is found only when it sits on
        // the same line as its tags.
        Pattern patternBuildTime = Pattern.compile("<BuildTimeSeconds>(\\d+)</BuildTimeSeconds>");
        Pattern patternComponent = Pattern.compile("<Component Subtype=\"(.*)\" Count=\"(\\d+)\" ?(/?)>");
        Pattern patternRange = Pattern.compile("<MaxRangeMeters>(\\d+)</MaxRangeMeters>");
        Pattern patternCapacity = Pattern.compile("<Capacity>(\\d+)</Capacity>");
        
        Matcher matcher = null;

        // Per-tier state advanced after each pass: tier 2, 4, 8 scales capacity; componentMulti
        // 1.5, 2.25, 3.375 scales counts and build time; rangeMulti goes 1.2, 1.5, 1.8.
        int tier = 2;
        double componentMulti = 1.5D;
        double rangeMulti = 1.2D;
        
        // Scale costs, build time, range and capacity of each written tier file line by line
        for(int j = 0; j < files.length; j++) {
            
            System.out.println("Erstelle Tier " + tier + " mit folgenden Werten: ");
            System.out.println("- Base-Multiplikator: " + componentMulti);
            System.out.println("- Range-Multiplikator: " + rangeMulti);
            
            // readAllLines and Files.write use UTF-8, and the rewrite ends each line with the
            // platform separator.
            List<String> lines = Files.readAllLines(files[j].toPath());

            for(int i = 0; i < lines.size(); i++) {

                String line = lines.get(i);

                matcher = patternComponent.matcher(line);

                // Only the first component tag on a line is parsed; group 3 keeps a self-closing
                // slash. Count 20 becomes 30, 45, then 68. Digits beyond int range make
                // Integer.valueOf throw NumberFormatException.
                if(matcher.find()) {
                    int number = Integer.valueOf(matcher.group(2));
                    number = (int) Math.ceil(number * componentMulti);
                    // The matched text is used as the pattern, so every identical tag on the line
                    // is replaced.
                    line = line.replaceAll(matcher.group(0),
                            "<Component Subtype=\"" + matcher.group(1) + "\" Count=\"" + number + "\"" + matcher.group(3) + ">");
                    // Removing and then inserting at i puts the new line in place without shifting
                    // later indices.
                    lines.remove(i);
                    lines.add(i, line);
                }
                
                // Runs on the already updated line, so one line can be changed by several
                // patterns. Build time uses the component factor: 10 seconds becomes 15, 23 and
                // 34.
                matcher = patternBuildTime.matcher(line);
                
                if(matcher.find()) {
                    int number = Integer.valueOf(matcher.group(1));
                    number = (int) Math.ceil(number * componentMulti);
                    line = line.replaceAll(matcher.group(0), 
                            "<BuildTimeSeconds>" + number + "</BuildTimeSeconds>");
                    lines.remove(i);
                    lines.add(i, line);
                }
                
                matcher = patternRange.matcher(line);
                // Range 100 becomes 120, 150 and 180 across the three tiers.
                if(matcher.find()) {
                    int number = Integer.valueOf(matcher.group(1));
                    number = (int) Math.ceil(number * rangeMulti);
                    line = line.replaceAll(matcher.group(0), 
                            "<MaxRangeMeters>" + number + "</MaxRangeMeters>");
                    lines.remove(i);
                    lines.add(i, line);
                }
                
                matcher = patternCapacity.matcher(line);
                // Capacity is multiplied exactly by the tier: 100 gives 200, 400 and 800.
                if(matcher.find()) {
                    int number = Integer.valueOf(matcher.group(1));
                    number = number * tier;
                    line = line.replaceAll(matcher.group(0),
                            "<Capacity>" + number + "</Capacity>");
                    lines.remove(i);
                    lines.add(i, line);
                }
            }
            
            Files.write(files[j].toPath(), lines);
            
            componentMulti *= 1.5D;
            // Grows by 1.25, then rounds down to one decimal: 1.2 becomes 1.5, and 1.875 is
            // floored to 1.8.
            rangeMulti = Math.floor((rangeMulti * 1.25D) * 10D) / 10D;
            tier *= 2;
            
        }
    }
}
