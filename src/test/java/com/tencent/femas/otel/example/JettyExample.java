package com.tencent.femas.otel.example;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The README's example: serves /hello, /slow and /fail with Jetty, calls them over
 * HttpURLConnection, and exits. Run under the agent, it gives server and client spans and
 * duration metrics.
 */
public class JettyExample {

    public static void main(String[] args) throws Exception {
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder servlet = new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if ("/slow".equals(request.getServletPath())) {
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                response.setStatus("/fail".equals(request.getServletPath()) ? 500 : 200);
                response.getWriter().print("ok");
            }
        });
        for (String path : new String[]{"/hello", "/slow", "/fail"}) {
            context.addServlet(servlet, path);
        }
        server.setHandler(context);
        server.start();
        int port = server.getURI().getPort();
        String[] paths = {"/hello", "/hello", "/slow", "/fail"};
        for (String path : paths) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            System.out.println(path + " -> " + connection.getResponseCode());
            connection.disconnect();
        }
        // Waits for one metric export period before exiting; the agent flushes the rest on exit.
        Thread.sleep(2000);
        server.stop();
    }
}
