/*
 * Packs each subfolder of args[0] into args[1]/<folder>.pak. The file holds the entry count, then
 * each file's "/"-prefixed name and byte length, then all the files' bytes in that same order.
 * ResourcePack's constructor reads this layout back into offsets.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step (run by Maven, not part of the game): writes each folder of args[0] as
 * args[1]/folder.pak in ResourcePack's format, each file named "/" + its file name.
 */
public class PackBuilder {
	public static void main(String[] args) throws IOException {
		new File(args[1]).mkdirs();
		for (File folder : new File(args[0]).listFiles(File::isDirectory)) {
			File[] files = folder.listFiles(File::isFile);
			// Sorting fixes the entry order, so rebuilding unchanged files gives the same pack.
			Arrays.sort(files);
			try (DataOutputStream out = new DataOutputStream(
					new FileOutputStream(new File(args[1], folder.getName() + ".pak")))) {
				out.writeShort(files.length);
				for (File file : files) {
					out.writeUTF("/" + file.getName());
					out.writeInt((int) file.length());
				}
				for (File file : files) {
					out.write(Files.readAllBytes(file.toPath()));
				}
			}
		}
	}
}
