/*
 * Checks whether a host answers, either with InetAddress.isReachable or by running the system ping
 * command and reading its output. The ping methods get a command line from fmtPing, which picks
 * the format through OSUtils. They read the output decoded as GBK and pass each line to
 * isValidPing to spot replies. In finally, the reader is closed and the process destroyed whatever
 * happened. ping(ipAddress, times, timeOut) needs a reply for every echo, while pingLess and the
 * one-argument ping stop at the first.
 */
package cn.com.velvirio.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class NetUtils {
	private static final String PING_FMT = "ping %s";
	/**
	 * Outside Windows ping runs until stopped, so the single ping sends as many echoes as Windows'.
	 */
	private static final int PING_TIMES_DEFAULT = 4;
	/**
	 * Windows form: -n sets the echo count and -w the wait per reply in milliseconds.
	 */
	private static final String PING_FMT_WINDOW = "ping %s -n %d -w %d";
	/**
	 * Takes the count and then the host, and has no timeout argument.
	 */
	private static final String PING_FMT_LINUX = "ping  -c %d %s";
	
	/**
	 * 判断一个IP或域名是否能访问
	 * 此方式在全平台有效, 但是耗时比较长
	 * @param ipAddress 需要判断的IP原则或是域名
	 * @return true-能访问; false-不能访问
	 */
	public static boolean isReachable(String ipAddress) {
		// Uses a 3000 ms timeout.
		return isReachable(ipAddress, 3000);
	}
	
	/**
	 * 判断一个IP或域名是否能访问
	 * 此方式在全平台有效, 但是耗时比较长
	 * @param ipAddress 需要判断的IP原则或是域名
	 * @param timeOut 单次连接超时
	 * @return true-能访问; false-不能访问
	 */
	public static boolean isReachable(String ipAddress, int timeOut) {
		try {
			InetAddress address = InetAddress.getByName(ipAddress);
			// Any exception, such as an unresolvable name, is printed to stderr and gives false.
			return address.isReachable(timeOut);
		} catch (Exception e) {
			System.err.println("[NetUtils] isReachable error:" + ipAddress);
		}
		return false;
	}
	
	/**
	 * ping 一个IP或是域名是否可以访问
	 * 此方式画时长, 不建议采用
	 * @param ipAddress
	 */
	public static boolean ping(String ipAddress) {
		Process process = null;
		BufferedReader reader = null;
		boolean isReachable = false;
		try {
			String pingStr = fmtPing(ipAddress);
			// Runtime.exec(String) splits the command on whitespace, so the double space in the
			// Linux format yields no empty argument.
			process = Runtime.getRuntime().exec(pingStr);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "GBK"));
			String line = "";
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
				// The first reply line is enough; the process is then destroyed in finally without
				// waiting for it to finish.
				if (isValidPing(line)) {
					isReachable = true;
					break;
				}
			}
		} catch (Exception e) {
			System.err.println("[NetUtils] ping error:" + ipAddress);
			isReachable = false;
		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (process != null) {
					process.destroy();
					process = null;
				}
			} catch (IOException e) {}
		}
		
		return isReachable;
	}
	
	/**
	 * ping 指定IP或是域名
	 * @param ipAddress IP或是域名
	 * @param times 尝试次数（2次以上）
	 * @param timeOut ping的超时时间(ms)
	 * @return true-ping通; fale-ping不通
	 */
	public static boolean ping(String ipAddress, int times, int timeOut) {
		if (!OSUtils.isWindow() && !OSUtils.isLinux())
			return ping(ipAddress);
		
		Process process = null;
		BufferedReader reader = null;
		boolean isReachable = false;
		int count = 0;
		try {
			String pingStr = fmtPing(ipAddress, times, timeOut);
			process = Runtime.getRuntime().exec(pingStr);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "GBK"));
			String line = "";
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
				if (isValidPing(line)) {
					count++;
				}
			}
			// Every echo must be answered; with times = 4, three reply lines give false.
			isReachable = (count == times);
		} catch (Exception e) {
			System.err.println("[NetUtils] ping error:" + ipAddress);
			isReachable = false;
		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (process != null) {
					process.destroy();
					process = null;
				}
			} catch (IOException e) {}
		}
		
		return isReachable;
	}
	
	/**
	 * ping 指定IP或是域名; <br>
	 * 	只要有一次返回即认为ping通, 应对网络比较弱的情况
	 * @param ipAddress IP或是域名
	 * @param times 尝试次数（2次以上）
	 * @param timeOut ping的超时时间(ms)
	 */
	public static boolean pingLess(String ipAddress, int times, int timeOut) {
		if (!OSUtils.isWindow() && !OSUtils.isLinux())
			// 非常见的Window/Linux（Unix）环境，采用全平台兼容的方式
			return ping(ipAddress);
		
		Process process = null;
		BufferedReader reader = null;
		boolean isReachable = false;
		try {
			String pingStr = fmtPing(ipAddress, times, timeOut);
			process = Runtime.getRuntime().exec(pingStr);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "GBK"));
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Unlike the two ping methods, this loop does not echo the output to stdout.
				if (isValidPing(line)) {
					isReachable = true;
					break;
				}
			}
		} catch (Exception e) {
			System.err.println("[NetUtils] ping error:" + ipAddress);
			isReachable = false;
		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (process != null) {
					process.destroy();
					process = null;
				}
			} catch (IOException e) {}
		}
		
		return isReachable;
	}
	
	private static String fmtPing(String ipAddress) {
		// Every OS that is not Windows gets the -c form with four echoes, including those that
		// isLinux does not match.
		if (!OSUtils.isWindow())
			return String.format(PING_FMT_LINUX, PING_TIMES_DEFAULT, ipAddress);
		return String.format(PING_FMT, ipAddress);
	}
	
	private static String fmtPing(String ipAddress, int times, int timeOut) {
		if (OSUtils.isWindow())
			return String.format(PING_FMT_WINDOW, ipAddress, times, timeOut);
		else if (OSUtils.isLinux())
			// timeOut无效
			return String.format(PING_FMT_LINUX, times, ipAddress);
		// Reached only when the OS is neither Windows nor Linux, so the one-argument form then
		// chooses the -c format.
		return fmtPing(ipAddress);
	}
	
	/**
	 * 判断是否ping通
	 * @param line ping命令行的一行输出数据
	 * @return true-此行表示一次ping成功; false-表示一次ping失败
	 */
	private static boolean isValidPing(String line) {
		// "ms" is matched case-sensitively and "ttl=" in any case, as in "time=1ms TTL=64" or
		// "ttl=64 time=0.5 ms".
		return line.contains("ms") && line.toLowerCase().contains("ttl=");
	}
	
	public static void main(String[] args) {
		String ipAddress = args.length > 0 ? args[0] : "192.168.105.53";
		System.out.println("Ping " + ipAddress);
		// Sends five echoes with a 3000 ms timeout and prints whether any reply came back.
		System.out.println(pingLess(ipAddress, 5, 3000));
	}
}
