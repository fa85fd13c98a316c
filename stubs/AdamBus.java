/*
 * Stand-in for the two modules on the serial line, the ADAM-4150 (address 1) and the ADAM-4017
 * (address 2), which are devices and not rebuilt. Run as
 *     java stubs/AdamBus.java SOCKET DI AI1 ... AI8
 * It listens on the Unix-domain socket SOCKET, the path that the libuart stand-in opens as a port,
 * serves one connection after another, and answers each 8-byte Modbus RTU request that has a good
 * CRC from the values given: DI the 4150's seven inputs, AI1..AI8 the 4017's raw channel values.
 */
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdamBus {

	public static void main(String[] args) throws IOException {
		if (args.length != 10) {
			System.err.println("usage: java stubs/AdamBus.java SOCKET DI AI1 AI2 AI3 AI4 AI5 AI6 AI7 AI8");
			System.exit(2);
		}
		int di = Integer.parseInt(args[1]);
		int[] ai = new int[8];
		for (int i = 0; i < ai.length; i++) {
			ai[i] = Integer.parseInt(args[i + 2]);
		}
		Path socket = Path.of(args[0]);
		Files.createDirectories(socket.toAbsolutePath().getParent());
		Files.deleteIfExists(socket);
		try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			server.bind(UnixDomainSocketAddress.of(socket));
			System.out.println("AdamBus listening at " + socket);
			while (true) {
				try (SocketChannel line = server.accept()) {
					ByteBuffer request = ByteBuffer.allocate(8);
					while (line.read(request) >= 0) {
						if (!request.hasRemaining()) {
							byte[] answer = answer(request.array(), di, ai);
							if (answer != null) {
								line.write(ByteBuffer.wrap(answer));
							}
							request.clear();
						}
					}
				}
			}
		}
	}

	private static byte[] answer(byte[] request, int di, int[] ai) {
		int crc = crc(request, 6);
		String line = "AdamBus request " + hex(request, request.length);
		if ((request[6] & 0xFF) != (crc & 0xFF) || (request[7] & 0xFF) != crc >>> 8) {
			System.out.println(line + ": bad CRC, not answered");
			return null;
		}
		byte[] answer;
		// The request's start and count are ignored: the stub always sends seven inputs or eight
		// registers.
		if (request[0] == 1 && request[1] == 1) {
			answer = new byte[]{1, 1, 1, (byte) (di & 0x7F), 0, 0};
		} else if (request[0] == 2 && request[1] == 3) {
			answer = new byte[21];
			answer[0] = 2;
			answer[1] = 3;
			answer[2] = 16;
			for (int i = 0; i < ai.length; i++) {
				answer[3 + 2 * i] = (byte) (ai[i] >> 8);
				answer[4 + 2 * i] = (byte) ai[i];
			}
		} else if (request[0] == 1 && request[1] == 5) {
			System.out.println("AdamBus output " + String.format("%02X", request[3]) + (request[4] != 0 ? " on" : " off"));
			answer = request.clone();
		} else {
			System.out.println(line + ": not served");
			return null;
		}
		crc = crc(answer, answer.length - 2);
		answer[answer.length - 2] = (byte) crc;
		answer[answer.length - 1] = (byte) (crc >>> 8);
		System.out.println(line + " -> answer " + hex(answer, answer.length));
		return answer;
	}

	/** Modbus RTU CRC-16 (start 0xFFFF, reflected polynomial 0xA001) of the first length bytes. */
	private static int crc(byte[] bytes, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= bytes[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}

	private static String hex(byte[] bytes, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++) {
			hex.append(String.format("%02X ", bytes[i]));
		}
		return hex.toString().trim();
	}
}
