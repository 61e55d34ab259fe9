import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Paths}
import com.sun.net.httpserver.HttpServer
import org.apache.spark.SparkContext
import org.elasticsearch.hadoop.EsHadoopIllegalArgumentException
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

object AlgorithmsTest {
  private var node: HttpServer = _
  private var port = ""

  /** A node on a free port holding the example graph as "biogrid", and as "graph" without vertex 1. */
  @BeforeClass def startNode() {
    // Gives two local worker threads to any SparkContext the mains create, since SparkConf reads
    // spark.* system properties.
    System.setProperty("spark.master", "local[2]")
    node = ElasticsearchStandIn.start(0)
    port = node.getAddress.getPort.toString
    val lines = Files.readAllLines(Paths.get("stubs/example-graph.ndjson")).toArray.map(_.toString)
    // The file holds action/source line pairs, so dropping two lines removes one document, and the
    // second index has 5 vertices instead of 6, as the tests expect.
    for (graph <- Seq(lines.mkString("\n"), lines.drop(2).mkString("\n").replace("\"biogrid\"", "\"graph\""))) {
      val request = HttpRequest.newBuilder(URI.create(s"http://localhost:$port/_bulk"))
        .POST(HttpRequest.BodyPublishers.ofString(graph + "\n")).build()
      assertEquals(200, HttpClient.newHttpClient.send(request, HttpResponse.BodyHandlers.ofString).statusCode)
    }
  }

  @AfterClass def stopNode() {
    node.stop(0)
  }
}

class AlgorithmsTest {
  import AlgorithmsTest.port

  private def report(main: Array[String] => Unit, args: String*): String = {
    val out = new ByteArrayOutputStream
    // Only output written through Scala's Console is captured, not writes made directly to
    // System.out.
    Console.withOut(out)(main(args.toArray))
    out.toString("UTF-8")
  }

  private def assertReport(out: String, index: String, algorithm: String, vertices: Int, edges: Int) {
    assertTrue(out, out.contains("Hostname         -> [localhost]"))
    assertTrue(out, out.contains(s"Index            -> [$index]"))
    assertTrue(out, out.contains(s"Algorithm        -> [$algorithm]"))
    assertTrue(out, out.contains(s"Vertices         -> [$vertices]"))
    assertTrue(out, out.contains(s"Edges            -> [$edges]"))
    // Exactly nine PageRank and ten CC timing lines are required, whichever algorithm is named.
    assertEquals(out, 9, """\[PageRank\] time  -> \[\d+\] ms""".r.findAllIn(out).size)
    assertEquals(out, 10, """\[   CC   \] time  -> \[\d+\] ms""".r.findAllIn(out).size)
  }

  @Test def restConnectorReportsTheDefaultIndex() {
    assertReport(report(AlgorithmsESRestConnector.main, "localhost", port), "biogrid", "pr", 6, 5)
  }

  @Test def benchmarkReportsTheGivenIndexAndAlgorithm() {
    assertReport(report(AlgorithmsBenchmark.main, "localhost", port, "graph", "cc"), "graph", "cc", 5, 5)
  }

  /**
   * A single argument must end in ArrayIndexOutOfBoundsException from each main.
   */
  @Test def fewerThanTwoArgumentsFailBeforeSparkStarts() {
    for (main <- Seq[Array[String] => Unit](AlgorithmsESRestConnector.main, AlgorithmsBenchmark.main)) {
      try {
        main(Array("localhost"))
        fail("no exception")
      } catch {
        case _: ArrayIndexOutOfBoundsException =>
      }
    }
  }

  @Test def absentIndexFailsAsMissing() {
    // The finally clause stops whatever context the failing main left running, so it cannot leak
    // into later tests.
    try {
      AlgorithmsESRestConnector.main(Array("localhost", port, "absent"))
      fail("no exception")
    } catch {
      case e: EsHadoopIllegalArgumentException => assertTrue(e.getMessage, e.getMessage.contains("missing"))
    } finally SparkContext.getOrCreate().stop()
  }
}
