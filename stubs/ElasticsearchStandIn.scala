/**
 * Stand-in for an Elasticsearch 6.x node, for running and testing the graph programs here; it is
 * not Elasticsearch. It keeps documents in memory, one shard per index and several types per
 * index, and answers only what the Spark connector sends when it reads "<index>/<type>", plus
 * "_bulk" index actions to put a graph in. Start: ElasticsearchStandIn [port], default 9200.
 */
import java.net.InetSocketAddress
import java.util.UUID
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import scala.collection.JavaConverters._
import scala.collection.immutable.ListMap
import scala.collection.mutable

object ElasticsearchStandIn {

  private val json = new ObjectMapper().registerModule(DefaultScalaModule)
  // index -> type -> id -> source, in the order the documents were first put in
  private val indices = mutable.Map[String, mutable.Map[String, mutable.LinkedHashMap[String, ObjectNode]]]()
  private case class Scroll(index: String, docType: String, docs: Seq[(String, ObjectNode)], size: Int, var from: Int)
  private val scrolls = mutable.Map[String, Scroll]()

  def main(args: Array[String]) {
    val server = start(if (args.length > 0) args(0).toInt else 9200)
    println("Elasticsearch stand-in listening on localhost:" + server.getAddress.getPort)
  }

  /** Starts a node on localhost; port 0 takes a free one. One thread answers, one request at a time. */
  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val (status, body) =
        try answer(exchange)
        catch { case e: Exception => (400, Map("error" -> e.toString, "status" -> 400)) }
      if (exchange.getRequestMethod == "HEAD") exchange.sendResponseHeaders(status, -1)
      else {
        val bytes = json.writeValueAsBytes(body)
        exchange.getResponseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.getResponseBody.write(bytes)
      }
      exchange.close()
    })
    server.start()
    server
  }

  private def answer(exchange: HttpExchange): (Int, Any) = {
    val path = exchange.getRequestURI.getPath.split("/").filter(_.nonEmpty).toList
    val query = Option(exchange.getRequestURI.getQuery).toList.flatMap(_.split("&")).map { pair =>
      val kv = pair.split("=", 2)
      kv(0) -> (if (kv.length > 1) kv(1) else "")
    }.toMap
    val body = new String(exchange.getRequestBody.readAllBytes(), "UTF-8")
    def types(index: String) = indices.getOrElse(index, mutable.Map.empty[String, mutable.LinkedHashMap[String, ObjectNode]])
    def found(exists: Boolean) = if (exists) (200, Map()) else (404, Map("error" -> "not found", "status" -> 404))

    (exchange.getRequestMethod, path) match {
      case ("GET", Nil) =>
        (200, Map("name" -> "stand-in", "cluster_name" -> "stand-in", "cluster_uuid" -> "stand-in-cluster",
          "version" -> Map("number" -> "6.8.23"), "tagline" -> "You Know, for Search"))
      case ("GET", List("_cluster", "health", _)) =>
        (200, Map("cluster_name" -> "stand-in", "status" -> "green", "timed_out" -> false))
      case ("HEAD", List(index)) => found(indices.contains(index))
      case ("HEAD", List(index, "_mapping", docType)) => found(types(index).contains(docType))
      case ("GET", List(index, "_mapping", docType)) if types(index).contains(docType) =>
        val fields = mutable.LinkedHashMap[String, Map[String, String]]()
        // Strings map to keyword and fractional numbers to double here, while Elasticsearch's
        // dynamic mapping gives text with a keyword subfield, and float.
        for (doc <- types(index)(docType).values; field <- doc.fields.asScala) fieldType(field.getValue).foreach { t =>
          fields.getOrElseUpdate(field.getKey, Map("type" -> t))
        }
        (200, Map(index -> Map("mappings" -> Map(docType -> Map("properties" -> fields)))))
      case ("GET", List(index, "_search_shards")) if indices.contains(index) =>
        (200, Map("nodes" -> Map("stand-in-node" -> Map("name" -> "stand-in", "transport_address" -> "127.0.0.1:9300")),
          "shards" -> List(List(Map("state" -> "STARTED", "primary" -> true, "node" -> "stand-in-node",
            "relocating_node" -> null, "shard" -> 0, "index" -> index)))))
      // The request body is ignored, so every document of the type is returned. A missing index
      // gives empty hits here rather than Elasticsearch's 404.
      case ("POST", List(index, docType, "_search")) =>
        val id = UUID.randomUUID.toString
        scrolls(id) = Scroll(index, docType, types(index).getOrElse(docType, mutable.LinkedHashMap()).toList,
          query.getOrElse("size", "10").toInt, 0)
        (200, page(id))
      case ("POST", List("_search", "scroll")) => (200, page(json.readTree(body).get("scroll_id").asText))
      case ("DELETE", List("_search", "scroll")) =>
        val freed = json.readTree(body).get("scroll_id").elements.asScala.count(id => scrolls.remove(id.asText).isDefined)
        (200, Map("succeeded" -> true, "num_freed" -> freed))
      case ("POST", List("_bulk")) =>
        val lines = body.split("\n").map(_.trim).filter(_.nonEmpty)
        // Only index actions in action/source pairs are handled, and errors is always false.
        // Elasticsearch also accepts create, update and delete actions.
        val items = lines.grouped(2).map { case Array(action, source) =>
          val meta = json.readTree(action).get("index")
          val index = meta.get("_index").asText
          val docType = meta.get("_type").asText
          val id = Option(meta.get("_id")).map(_.asText).getOrElse(UUID.randomUUID.toString)
          val docs = indices.getOrElseUpdate(index, mutable.Map()).getOrElseUpdate(docType, mutable.LinkedHashMap())
          val replaced = docs.put(id, json.readTree(source).asInstanceOf[ObjectNode]).isDefined
          Map("index" -> Map("_index" -> index, "_type" -> docType, "_id" -> id,
            "result" -> (if (replaced) "updated" else "created"), "status" -> (if (replaced) 200 else 201)))
        }.toList
        (200, Map("took" -> 0, "errors" -> false, "items" -> items))
      // Unmatched requests get 400 here, including a mapping request for an absent index, where
      // Elasticsearch answers 404.
      case (method, _) => (400, Map("error" -> ("no handler for " + method + " " + exchange.getRequestURI), "status" -> 400))
    }
  }

  /** The next page of a scroll: up to its size documents, none once all are read; keys in a node's order. */
  private def page(id: String) = {
    val scroll = scrolls(id)
    val hits = scroll.docs.slice(scroll.from, scroll.from + scroll.size).map { case (docId, source) =>
      ListMap("_index" -> scroll.index, "_type" -> scroll.docType, "_id" -> docId, "_score" -> null, "_source" -> source)
    }
    scroll.from += hits.size
    ListMap("_scroll_id" -> id, "took" -> 0, "timed_out" -> false,
      "_shards" -> Map("total" -> 1, "successful" -> 1, "skipped" -> 0, "failed" -> 0),
      "hits" -> ListMap("total" -> scroll.docs.size, "max_score" -> null, "hits" -> hits))
  }

  private def fieldType(value: JsonNode): Option[String] =
    if (value.isIntegralNumber) Some("long")
    else if (value.isNumber) Some("double")
    else if (value.isTextual) Some("keyword")
    else if (value.isBoolean) Some("boolean")
    else None
}
