// Stand-in for the game client that ClientBootstrap starts: prints the arguments it receives and keeps running for
// the number of seconds in its first argument; a first argument that is not a number throws NumberFormatException.
public final class ToyCubeClient {
public static void main(String[] args) throws Exception { System.out.println("ToyCubeClient " + String.join(" ", args)); Thread.sleep(Long.parseLong(args[0]) * 1000); }
}
