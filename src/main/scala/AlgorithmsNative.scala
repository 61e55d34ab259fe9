/**
 * Entry point with an empty main; running it does nothing.
 */
object AlgorithmsNative {
    def main(args: Array[String]) {
    }
}
