// Build step: copies the classes.jar (and libs/*.jar) contents of every AAR in a folder into a
// class folder, since Maven puts no AAR on a class path. Usage: UnpackAars <aar folder> <class folder>
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnpackAars {

    public static void main(String[] args) throws Exception {

        File[] aars = new File(args[0]).listFiles();
        Path classes = Path.of(args[1]);
        if (aars == null) {
            return;
        }
        for (File aar : aars) {
            try (ZipFile zipFile = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                    if (entry.getName().equals("classes.jar") || (entry.getName().startsWith("libs/") && entry.getName().endsWith(".jar"))) {
                        unpack(zipFile.getInputStream(entry), classes);
                    }
                }
            }
        }
    }

    private static void unpack(InputStream jar, Path classes) throws Exception {

        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
                    continue;
                }
                Path target = classes.resolve(name);
                Files.createDirectories(target.getParent());
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
