// Plain stand-in for what the vendor's server and the door's video server send as files, which can't be had:
// generated pictures (PNG written here, no java.awt needed), a placeholder apk, and the video source
// (TCP: for each request, the door's sn and "0", a 4-byte big-endian length and a picture).
package stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Media {
	private Media() {
	}

	/** An RGB PNG of w x h pixels, each pixel's 0xRRGGBB given by rgb(x, y). */
	static byte[] png(int w, int h, IntBinaryOperator rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				byte[] row = new byte[1 + w * 3];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						int c = rgb.applyAsInt(x, y);
						row[1 + x * 3] = (byte) (c >> 16);
						row[2 + x * 3] = (byte) (c >> 8);
						row[3 + x * 3] = (byte) c;
					}
					z.write(row);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** A solid picture whose colour follows n, so that different n give different pictures. */
	static byte[] solid(int w, int h, int n) {
		int c = ((n * 67 + 40) & 255) << 16 | ((n * 131 + 90) & 255) << 8 | ((n * 29 + 170) & 255);
		return png(w, h, (x, y) -> c);
	}

	/** A black and white block picture standing for the download QR code of the given address. */
	static byte[] qr(String text) {
		int seed = text.hashCode();
		return png(210, 210, (x, y) -> {
			int bx = x / 10, by = y / 10;
			boolean dark = bx == 0 || by == 0 || bx == 20 || by == 20 || Integer.bitCount((bx * 31 + by * 17) ^ seed) % 2 == 0;
			return dark ? 0 : 0xFFFFFF;
		});
	}

	/** A placeholder package (a zip) naming the version it stands for. */
	static byte[] apk(int code, String name) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(out)) {
				z.putNextEntry(new ZipEntry("stand-in.txt"));
				z.write(("stand-in package of safeDoor, versionCode " + code + ", versionName " + name + "\n")
						.getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The door's video server: frames for known doors, one per request. */
	static final class Video implements Closeable {
		private final ServerSocket server;
		private final Predicate<String> known;
		private final AtomicInteger frames = new AtomicInteger();
		private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

		Video(Predicate<String> known) throws IOException {
			this.known = known;
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread t = new Thread(this::accept, "stand-in video");
			t.setDaemon(true);
			t.start();
		}

		int port() {
			return server.getLocalPort();
		}

		private void accept() {
			while (!server.isClosed()) {
				try {
					Socket c = server.accept();
					clients.add(c);
					Thread t = new Thread(() -> serve(c), "stand-in video client");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}

		// A request is the sn followed by "0" (13 bytes for a 12-character sn); the app sends the
		// next one only after it has read a whole frame.
		private void serve(Socket c) {
			try (Socket s = c) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				ByteArrayOutputStream req = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) >= 0) {
					req.write(b);
					String r = req.toString("US-ASCII");
					boolean whole = r.endsWith("0") && known.test(r.substring(0, r.length() - 1));
					if (!whole && req.size() < 13) {
						continue;
					}
					if (!whole) {
						return;
					}
					req.reset();
					byte[] img = solid(320, 240, frames.incrementAndGet());
					out.write(ByteBuffer.allocate(4 + img.length).putInt(img.length).put(img).array());
					out.flush();
				}
			} catch (IOException e) {
				// the app closed the connection
			} finally {
				clients.remove(c);
			}
		}

		@Override
		public void close() {
			try {
				server.close();
			} catch (IOException e) {
				// already closed
			}
			synchronized (clients) {
				for (Socket s : clients) {
					try {
						s.close();
					} catch (IOException e) {
						// already closed
					}
				}
			}
		}
	}
}
