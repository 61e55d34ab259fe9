/*
 * Reads a graph's vertex and edge documents from an Elasticsearch index over REST and builds a
 * GraphX graph from them. It then times nine PageRank runs and ten connected-components runs on
 * that same graph and prints the timings. Each run ends with a count, which forces Spark to
 * actually compute the lazy result, so the measured interval covers the algorithm and not just
 * building the plan.
 */
import org.apache.spark.{SparkContext, SparkConf}
import org.elasticsearch.spark._
import org.apache.spark.graphx._
import org.apache.spark.rdd.RDD
import org.apache.spark.graphx.lib._

object AlgorithmsESRestConnector {
    def main(args: Array[String]) {
        // The hostname and port are required; with fewer than two arguments these lookups throw
        // ArrayIndexOutOfBoundsException.
        val strHostname = args(0)
        val strPort     = args(1)
        var index       = "biogrid"
        var strAlgorithm= "pr"

        // The index name and algorithm label are optional positional arguments that override the
        // defaults only when present.
        if(args.length > 2){
            index = args(2)
        }
        if(args.length > 3){
            strAlgorithm= args(3)
        }

        val conf = new SparkConf().setAppName("AlgorithmsESRestConnector")
        // Every key set here is read by the elasticsearch-hadoop connector, not by Spark itself.
        conf.set("es.index.auto.create", "true")
        conf.set("es.nodes", strHostname)
        conf.set("es.port", strPort)
        conf.set("es.http.timeout","10m")
        conf.set("es.scroll.size","5000")
        // WAN-only mode makes the connector talk only to the declared node and skip discovering
        // the other cluster nodes.
        conf.set("es.nodes.wan.only","true")

        val sc  = new SparkContext(conf)
        val t0  = System.nanoTime()

        // The resource "index/v" reads the vertex documents as (document id, field map) pairs.
        val verticesESRDD = sc.esRDD(index +"/v")
        // This count triggers the first scroll over the vertex documents, so it falls inside the
        // loading time measured from t0.
        val totalVertices = verticesESRDD.count()

        // Each vertex takes its own "id" field as both key and attribute. A document without "id"
        // makes get throw NoSuchElementException, and a non-Long value fails the cast.
        val vertexRDD: RDD[(VertexId, Any)] = verticesESRDD.map(x => (x._2.get("id").get.asInstanceOf[VertexId], x._2.get("id").get.asInstanceOf[VertexId]))
        val vertexSet   = VertexRDD(vertexRDD)

        val t2 = System.nanoTime()
        println("<<- Vertices Reading finished ->>")

        val t3 = System.nanoTime()

        val edgesESRDD = sc.esRDD(index + "/e")
        val totalEdges = edgesESRDD.count()

        // The edge attribute type is Long, but no attribute is passed, so every edge carries the
        // constructor's default value.
        val edgesRDD = edgesESRDD.map(x => 
            Edge[Long](x._2.get("source").get.asInstanceOf[VertexId], 
                x._2.get("target").get.asInstanceOf[VertexId]))

        val t4 = System.nanoTime()
        println("<<- Edges Reading finished ->>")

        val t5 = System.nanoTime()

        // GraphX adds any edge endpoint missing from vertexSet as a vertex with the default null
        // attribute.
        val graph = Graph(vertexSet,edgesRDD)
        val graph_size = graph.vertices.count()

        val t6 = System.nanoTime()
        println("<<- Graph Creation finished ->>")

        val t12 = System.nanoTime()
        // Iterates until no vertex's rank changes by more than 0.001 between rounds. Each repeat
        // below starts again from the unmodified input graph, so the runs are independent samples.
        var graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
        var pr_size = graph_pr1.vertices.count()
        val t13 = System.nanoTime()

        val t14 = System.nanoTime()
        graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
        pr_size = graph_pr1.vertices.count()
        val t15 = System.nanoTime()

        val t16 = System.nanoTime()
        graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
        pr_size = graph_pr1.vertices.count()
        val t17 = System.nanoTime()

        val t18 = System.nanoTime()
        graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
        pr_size = graph_pr1.vertices.count()
        val t19 = System.nanoTime()

        val t20 = System.nanoTime()
        graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
        pr_size = graph_pr1.vertices.count()
        val t21 = System.nanoTime()

        val t22 = System.nanoTime()
        graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
        pr_size = graph_pr1.vertices.count()
        val t23 = System.nanoTime()

        val t24 = System.nanoTime()
        graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
        pr_size = graph_pr1.vertices.count()
        val t25 = System.nanoTime()

        val t26 = System.nanoTime()
        graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
        pr_size = graph_pr1.vertices.count()
        val t27 = System.nanoTime()

        val t28 = System.nanoTime()
        graph_pr1 = PageRank.runUntilConvergence(graph, 0.001)
        pr_size = graph_pr1.vertices.count()
        val t29 = System.nanoTime()

        val t30 = System.nanoTime()
        // Labels each vertex with the smallest vertex id in its connected component. Edge
        // direction is ignored.
        var graph_cc = ConnectedComponents.run(graph).vertices
        var cc_size = graph_cc.count()
        val t31 = System.nanoTime()

        val t32 = System.nanoTime()
        graph_cc = ConnectedComponents.run(graph).vertices
        cc_size = graph_cc.count()
        val t33 = System.nanoTime()

        val t34 = System.nanoTime()
        graph_cc = ConnectedComponents.run(graph).vertices
        cc_size = graph_cc.count()
        val t35 = System.nanoTime()

        val t36 = System.nanoTime()
        graph_cc = ConnectedComponents.run(graph).vertices
        cc_size = graph_cc.count()
        val t37 = System.nanoTime()

        val t38 = System.nanoTime()
        graph_cc = ConnectedComponents.run(graph).vertices
        cc_size = graph_cc.count()
        val t39 = System.nanoTime()

        val t40 = System.nanoTime()
        graph_cc = ConnectedComponents.run(graph).vertices
        cc_size = graph_cc.count()
        val t41 = System.nanoTime()

        val t42 = System.nanoTime()
        graph_cc = ConnectedComponents.run(graph).vertices
        cc_size = graph_cc.count()
        val t43 = System.nanoTime()

        val t44 = System.nanoTime()
        graph_cc = ConnectedComponents.run(graph).vertices
        cc_size = graph_cc.count()
        val t45 = System.nanoTime()

        val t46 = System.nanoTime()
        graph_cc = ConnectedComponents.run(graph).vertices
        cc_size = graph_cc.count()
        val t47 = System.nanoTime()

        val t48 = System.nanoTime()
        graph_cc = ConnectedComponents.run(graph).vertices
        cc_size = graph_cc.count()
        val t49 = System.nanoTime()

        println(s"Hostname         -> [$strHostname]")
        println(s"Index            -> [$index]")
        println(s"Algorithm        -> [$strAlgorithm]")
        println(s"Vertices         -> [$totalVertices]")
        println(s"Edges            -> [$totalEdges]")
        // Integer division turns nanoseconds into whole milliseconds and truncates; for example,
        // 2,999,999 ns prints as 2 ms.
        println(s"Loading graph    -> [${(t4 - t0) /1000000}] ms")

        // Each line prints the span between the pair of timestamps that bracket one run.
        println(s"[PageRank] time  -> [${(t13 - t12) /1000000}] ms")
        println(s"[PageRank] time  -> [${(t15 - t14) /1000000}] ms")
        println(s"[PageRank] time  -> [${(t17 - t16) /1000000}] ms")
        println(s"[PageRank] time  -> [${(t19 - t18) /1000000}] ms")
        println(s"[PageRank] time  -> [${(t21 - t20) /1000000}] ms")
        println(s"[PageRank] time  -> [${(t23 - t22) /1000000}] ms")
        println(s"[PageRank] time  -> [${(t25 - t24) /1000000}] ms")
        println(s"[PageRank] time  -> [${(t27 - t26) /1000000}] ms")
        println(s"[PageRank] time  -> [${(t29 - t28) /1000000}] ms")

        println(s"[   CC   ] time  -> [${(t31 - t30) /1000000}] ms")
        println(s"[   CC   ] time  -> [${(t33 - t32) /1000000}] ms")
        println(s"[   CC   ] time  -> [${(t35 - t34) /1000000}] ms")
        println(s"[   CC   ] time  -> [${(t37 - t36) /1000000}] ms")
        println(s"[   CC   ] time  -> [${(t39 - t38) /1000000}] ms")
        println(s"[   CC   ] time  -> [${(t41 - t40) /1000000}] ms")
        println(s"[   CC   ] time  -> [${(t43 - t42) /1000000}] ms")
        println(s"[   CC   ] time  -> [${(t45 - t44) /1000000}] ms")
        println(s"[   CC   ] time  -> [${(t47 - t46) /1000000}] ms")
        println(s"[   CC   ] time  -> [${(t49 - t48) /1000000}] ms")

        // Stopping the context releases its executors and connections before the driver exits.
        sc.stop()
    }
}
