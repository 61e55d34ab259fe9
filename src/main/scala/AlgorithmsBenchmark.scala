/*
 * Benchmarks GraphX PageRank and connected components on a graph read from Elasticsearch. main
 * reads vertex documents from the index's "v" type and edge documents from its "e" type, then
 * builds one Graph from them. It runs PageRank until convergence nine times and connected
 * components ten times on that same graph, timing each run with System.nanoTime. Each run ends
 * with a count, so Spark's lazy work executes inside its timed span. Every timing is printed in
 * milliseconds, with host, index, label and element counts, only after all runs finish.
 */
import org.apache.spark.graphx.lib.{ConnectedComponents, PageRank}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.graphx.{Edge, Graph, VertexRDD}
import org.elasticsearch.spark._

object AlgorithmsBenchmark {

  /**
   * Hostname and port are required, and args(0) or args(1) throws ArrayIndexOutOfBoundsException
   * when missing; index and algorithm fall back to the defaults below.
   */
  def main(args: Array[String]) {

    /**
      * Command [args]
      *
      * Input:
      * String: Hostname
      * String: Port
      * String: Index
      * String: Algorithm
      *
      * Output:
      * Console: System.out.println
      */

    //hostname
    val strHostname = args(0)
    //port
    val strPort = args(1)
    //index
    var index = "biogrid"
    var strAlgorithm = "pr" //algorithm, only reported in the output

    // Arguments are positional, so overriding the algorithm label also requires passing an index.
    if(args.length > 2){
      index = args(2)
    }

    if(args.length > 3){
      strAlgorithm = args(3)
    }

    val conf = new SparkConf().setAppName("AlgorithmsESRestConnector")
    // Connector settings: a 10 minute HTTP timeout and 5000 documents per scroll request; wan.only
    // keeps the connector talking only to the configured node instead of discovered cluster nodes.
    conf.set("es.index.auto.create", "true")
    conf.set("es.nodes", strHostname)
    conf.set("es.port", strPort)
    conf.set("es.http.timeout", "10m")
    conf.set("es.scroll.size", "5000")
    conf.set("es.nodes.wan.only", "true")

    val sc = new SparkContext(conf)

    val t0 = System.nanoTime()
    //Loading vertices
    val verticesESRDD = sc.esRDD(index + "/v")
    // This count is the action that actually pulls every vertex document; nothing is cached, so
    // later actions on the mapped RDD read the index again.
    val totalVertices = verticesESRDD.count()
    // Each document's "id" field becomes both vertex id and vertex attribute; get throws if the
    // field is absent, and the cast fails if the connector returned a type other than Long.
    val vertexRDD = verticesESRDD.map(x => (x._2.get("id").get.asInstanceOf[Long], x._2.get("id").get.asInstanceOf[Long]))
    val vertexSet = VertexRDD(vertexRDD)
    val t1 = System.nanoTime()
    println("<<- Vertices Reading finished ->>")

    //Loading edges
    val t2 = System.nanoTime()
    val edgesESRDD = sc.esRDD(index + "/e")
    val totalEdges = edgesESRDD.count()
    // Edges need Long "source" and "target" fields, with the same failure behaviour as the vertex
    // id above.
    val edgesRDD = edgesESRDD.map(x => Edge[Long](x._2.get("source").get.asInstanceOf[Long], x._2.get("target").get.asInstanceOf[Long]))
    val t3 = System.nanoTime()
    println("<<- Edges Reading finished ->>")
    //Start Graph Creation
    val t4 = System.nanoTime()
    // Edges whose endpoints are not in vertexSet still produce vertices, which get GraphX's
    // default attribute.
    val graph = Graph(vertexSet, edgesRDD)

    // Counting forces graph construction to run before t5 is taken.
    val vertices_count = graph.vertices.count()
    val t5 = System.nanoTime()
    println("<<- Graph Creation finished ->>")

    //PageRank
    val t12 = System.nanoTime()
    // Iteration stops once each vertex's rank changes by less than 0.001 between rounds; every
    // repetition starts from the same input graph and overwrites the previous result.
    var graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
    //Materializing
    var vertices_count_pr1 = graph_pr1.vertices.count()
    val t13 = System.nanoTime()

    val t14 = System.nanoTime()
    graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
    //Materializing
    vertices_count_pr1 = graph_pr1.vertices.count()
    val t15 = System.nanoTime()

    val t16 = System.nanoTime()
    graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
    //Materializing
    vertices_count_pr1 = graph_pr1.vertices.count()
    val t17 = System.nanoTime()

    val t18 = System.nanoTime()
    graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
    //Materializing
    vertices_count_pr1 = graph_pr1.vertices.count()
    val t19 = System.nanoTime()

    val t20 = System.nanoTime()
    graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
    //Materializing
    vertices_count_pr1 = graph_pr1.vertices.count()
    val t21 = System.nanoTime()

    val t22 = System.nanoTime()
    graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
    //Materializing
    vertices_count_pr1 = graph_pr1.vertices.count()
    val t23 = System.nanoTime()

    val t24 = System.nanoTime()
    graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
    //Materializing
    vertices_count_pr1 = graph_pr1.vertices.count()
    val t25 = System.nanoTime()

    val t26 = System.nanoTime()
    graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
    //Materializing
    vertices_count_pr1 = graph_pr1.vertices.count()
    val t27 = System.nanoTime()

    val t28 = System.nanoTime()
    graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
    //Materializing
    vertices_count_pr1 = graph_pr1.vertices.count()
    val t29 = System.nanoTime()

    //ConnectedComponents

    val t30 = System.nanoTime()
    // Only the vertex labels are kept; each vertex is labelled with the smallest vertex id in its
    // component.
    var graph_cc = ConnectedComponents.run(graph).vertices
    //Materializing
    var vertices_count_cc = graph_cc.count()
    val t31 = System.nanoTime()

    val t32 = System.nanoTime()
    graph_cc = ConnectedComponents.run(graph).vertices
    //Materializing
   vertices_count_cc = graph_cc.count()
    val t33 = System.nanoTime()

    val t34 = System.nanoTime()
    graph_cc = ConnectedComponents.run(graph).vertices
    //Materializing
    vertices_count_cc = graph_cc.count()
    val t35 = System.nanoTime()

    val t36 = System.nanoTime()
    graph_cc = ConnectedComponents.run(graph).vertices
    //Materializing
    vertices_count_cc = graph_cc.count()
    val t37 = System.nanoTime()

    val t38 = System.nanoTime()
    graph_cc = ConnectedComponents.run(graph).vertices
    //Materializing
    vertices_count_cc = graph_cc.count()
    val t39 = System.nanoTime()

    val t40 = System.nanoTime()
    graph_cc = ConnectedComponents.run(graph).vertices
    //Materializing
    vertices_count_cc = graph_cc.count()
    val t41 = System.nanoTime()

    val t42 = System.nanoTime()
    graph_cc = ConnectedComponents.run(graph).vertices
    //Materializing
    vertices_count_cc = graph_cc.count()
    val t43 = System.nanoTime()

    val t44 = System.nanoTime()
    graph_cc = ConnectedComponents.run(graph).vertices
    //Materializing
    vertices_count_cc = graph_cc.count()
    val t45 = System.nanoTime()

    val t46 = System.nanoTime()
    graph_cc = ConnectedComponents.run(graph).vertices
    //Materializing
    vertices_count_cc = graph_cc.count()
    val t47 = System.nanoTime()

    val t48 = System.nanoTime()
    graph_cc = ConnectedComponents.run(graph).vertices
    //Materializing
    vertices_count_cc = graph_cc.count()
    val t49 = System.nanoTime()

    // Results are printed only after all runs, so console output does not fall inside any timed
    // span.
    println("Hostname         -> [" + strHostname +"]")
    println("Index            -> [" + index + "]")
    println("Algorithm        -> [" + strAlgorithm + "]")
    println("Vertices         -> [" + totalVertices + "]")

    println("Edges            -> [" + totalEdges + "]")

    // This span covers reading vertices and edges from t0 to t3 but not graph creation; e.g. t0 =
    // 1,000,000,000 ns and t3 = 3,500,400,000 ns gives 2,500,400,000 / 1,000,000 = 2500 ms,
    // because Long division truncates.
    println("Loading graph    -> [" + (t3 - t0)/1000000 + "] ms")
    println("[PageRank] time  -> [" + (t13 - t12)/1000000 + "] ms")
    println("[PageRank] time  -> [" + (t15 - t14)/1000000 + "] ms")
    println("[PageRank] time  -> [" + (t17 - t16)/1000000 + "] ms")
    println("[PageRank] time  -> [" + (t19 - t18)/1000000 + "] ms")
    println("[PageRank] time  -> [" + (t21 - t20)/1000000 + "] ms")
    println("[PageRank] time  -> [" + (t23 - t22)/1000000 + "] ms")
    println("[PageRank] time  -> [" + (t25 - t24)/1000000 + "] ms")
    println("[PageRank] time  -> [" + (t27 - t26)/1000000 + "] ms")
    println("[PageRank] time  -> [" + (t29 - t28)/1000000 + "] ms")

    // Ten connected components timings follow, one per repetition in run order.
    println("[   CC   ] time  -> [" + (t31 - t30)/1000000 + "] ms")
    println("[   CC   ] time  -> [" + (t33 - t32)/1000000 + "] ms")
    println("[   CC   ] time  -> [" + (t35 - t34)/1000000 + "] ms")
    println("[   CC   ] time  -> [" + (t37 - t36)/1000000 + "] ms")
    println("[   CC   ] time  -> [" + (t39 - t38)/1000000 + "] ms")
    println("[   CC   ] time  -> [" + (t41 - t40)/1000000 + "] ms")
    println("[   CC   ] time  -> [" + (t43 - t42)/1000000 + "] ms")
    println("[   CC   ] time  -> [" + (t45 - t44)/1000000 + "] ms")
    println("[   CC   ] time  -> [" + (t47 - t46)/1000000 + "] ms")
    println("[   CC   ] time  -> [" + (t49 - t48)/1000000 + "] ms")

    // Stopping the context releases its executors and connections once all output is printed.
    sc.stop()

  }
}
