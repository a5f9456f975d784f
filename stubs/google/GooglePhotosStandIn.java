/*
 * Stand-in for Google's services, which can't be had here: the Photos Library API (the real gRPC
 * service interface, PhotosLibraryImplBase) over a folder of images, one sub-folder per album; an
 * HTTP server on 127.0.0.1 for the photos' base URLs ("=d" for the original, "=w<W>-h<H>" for a
 * scaled copy) and the OAuth token endpoint (/token: an auth code it issued, or a refresh token,
 * for an access token). Calls without a current access token fail as UNAUTHENTICATED. The sign-in
 * answer itself is handed to the app by the host (the test or the start run) with a code from
 * newAuthCode().
 */
package stubs.google;

import com.google.photos.library.v1.proto.BatchGetMediaItemsRequest;
import com.google.photos.library.v1.proto.BatchGetMediaItemsResponse;
import com.google.photos.library.v1.proto.GetMediaItemRequest;
import com.google.photos.library.v1.proto.ListAlbumsRequest;
import com.google.photos.library.v1.proto.ListAlbumsResponse;
import com.google.photos.library.v1.proto.MediaItemResult;
import com.google.photos.library.v1.proto.PhotosLibraryGrpc;
import com.google.photos.library.v1.proto.SearchMediaItemsRequest;
import com.google.photos.library.v1.proto.SearchMediaItemsResponse;
import com.google.photos.types.proto.Album;
import com.google.photos.types.proto.MediaItem;
import com.google.photos.types.proto.MediaMetadata;
import com.google.protobuf.Timestamp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.grpc.InsecureServerCredentials;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.stub.StreamObserver;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public class GooglePhotosStandIn {
    private static final int PAGE_SIZE = 25;
    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final File folder;
    private final Server grpc;
    private final HttpServer http;
    private final Set<String> codes = new HashSet<>(), refreshTokens = new HashSet<>(), accessTokens = new HashSet<>();
    private int issued, refreshes;

    public GooglePhotosStandIn(File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        ServerInterceptor auth = new ServerInterceptor() {
            @Override
            public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers, ServerCallHandler<Q, A> next) {
                String token = headers.get(AUTHORIZATION);
                if (token == null || !isCurrent(token.replace("Bearer ", ""))) {
                    call.close(Status.UNAUTHENTICATED.withDescription("invalid token"), new Metadata());
                    return new ServerCall.Listener<Q>() {
                    };
                }
                return next.startCall(call, headers);
            }
        };
        grpc = OkHttpServerBuilder.forPort(new InetSocketAddress("127.0.0.1", 0), InsecureServerCredentials.create())
                .addService(ServerInterceptors.intercept(new Library(), auth)).build().start();
    }

    /** host:port of the Photos Library service. */
    public String endpoint() {
        return "127.0.0.1:" + grpc.getPort();
    }

    public String tokenUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/token";
    }

    /** A server auth code, as Google's sign-in hands the app one. */
    public synchronized String newAuthCode() {
        String code = "code-" + (++issued);
        codes.add(code);
        return code;
    }

    /** The access tokens given so far stop working (as they do after an hour). */
    public synchronized void expireTokens() {
        accessTokens.clear();
    }

    public synchronized int refreshes() {
        return refreshes;
    }

    public void stop() {
        grpc.shutdownNow();
        http.stop(0);
    }

    private synchronized boolean isCurrent(String token) {
        return accessTokens.contains(token);
    }

    /** The photos of an album (or of all albums when album is null), by name. */
    private List<File> photos(String album) {
        List<File> photos = new ArrayList<>();
        File[] albums = folder.listFiles(File::isDirectory);
        if (albums == null) return photos;
        Arrays.sort(albums);
        for (File dir : albums) {
            if (album != null && !album.equals("album-" + dir.getName())) continue;
            File[] files = dir.listFiles((d, name) -> name.matches("(?i).*\\.(jpe?g|png)"));
            if (files == null) continue;
            Arrays.sort(files);
            photos.addAll(Arrays.asList(files));
        }
        return photos;
    }

    private static String id(File photo) {
        return photo.getParentFile().getName() + "-" + photo.getName().replaceAll("[^A-Za-z0-9]", "_");
    }

    private File find(String id) {
        for (File photo : photos(null)) if (id(photo).equals(id)) return photo;
        return null;
    }

    private MediaItem item(File photo) {
        MediaItem.Builder item = MediaItem.newBuilder().setId(id(photo)).setFilename(photo.getName())
                .setBaseUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/media/" + id(photo))
                .setMimeType(photo.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        try {
            BufferedImage image = ImageIO.read(photo);
            item.setMediaMetadata(MediaMetadata.newBuilder().setWidth(image.getWidth()).setHeight(image.getHeight())
                    .setCreationTime(Timestamp.newBuilder().setSeconds(photo.lastModified() / 1000)));
        } catch (Exception e) {
            // Without metadata the app takes its own defaults.
        }
        return item.build();
    }

    /** The Photos Library service over the folder. */
    private class Library extends PhotosLibraryGrpc.PhotosLibraryImplBase {
        @Override
        public void listAlbums(ListAlbumsRequest request, StreamObserver<ListAlbumsResponse> answer) {
            ListAlbumsResponse.Builder albums = ListAlbumsResponse.newBuilder();
            File[] dirs = folder.listFiles(File::isDirectory);
            if (dirs != null) {
                Arrays.sort(dirs);
                for (File dir : dirs)
                    albums.addAlbums(Album.newBuilder().setId("album-" + dir.getName()).setTitle(dir.getName())
                            .setMediaItemsCount(photos("album-" + dir.getName()).size()));
            }
            answer.onNext(albums.build());
            answer.onCompleted();
        }

        @Override
        public void searchMediaItems(SearchMediaItemsRequest request, StreamObserver<SearchMediaItemsResponse> answer) {
            List<File> photos = photos(request.getAlbumId().isEmpty() ? null : request.getAlbumId());
            int first = request.getPageToken().isEmpty() ? 0 : Integer.parseInt(request.getPageToken());
            // The fallback of 25 matches Google's default page size, but no upper limit is applied
            // here, whereas Google returns at most 100 items per page. The request's filters are
            // ignored; only album id, page token and page size are read.
            int size = request.getPageSize() > 0 ? request.getPageSize() : PAGE_SIZE;
            SearchMediaItemsResponse.Builder page = SearchMediaItemsResponse.newBuilder();
            for (int i = first; i < Math.min(photos.size(), first + size); i++) page.addMediaItems(item(photos.get(i)));
            if (first + size < photos.size()) page.setNextPageToken(String.valueOf(first + size));
            answer.onNext(page.build());
            answer.onCompleted();
        }

        @Override
        public void batchGetMediaItems(BatchGetMediaItemsRequest request, StreamObserver<BatchGetMediaItemsResponse> answer) {
            BatchGetMediaItemsResponse.Builder results = BatchGetMediaItemsResponse.newBuilder();
            for (String id : request.getMediaItemIdsList()) {
                File photo = find(id);
                results.addMediaItemResults(photo == null
                        ? MediaItemResult.newBuilder().setStatus(com.google.rpc.Status.newBuilder().setCode(5).setMessage("NOT_FOUND"))
                        : MediaItemResult.newBuilder().setMediaItem(item(photo)));
            }
            answer.onNext(results.build());
            answer.onCompleted();
        }

        @Override
        public void getMediaItem(GetMediaItemRequest request, StreamObserver<MediaItem> answer) {
            File photo = find(request.getMediaItemId());
            if (photo == null) answer.onError(Status.NOT_FOUND.asRuntimeException());
            else {
                answer.onNext(item(photo));
                answer.onCompleted();
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals("/token")) {
            body = token(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            if (body.length == 0) status = 400;
        } else if (path.startsWith("/media/")) {
            String[] asked = path.substring(7).split("=", 2);
            File photo = find(asked[0]);
            body = photo == null ? new byte[0] : picture(photo, asked.length > 1 ? asked[1] : "d");
            if (photo == null) status = 404;
        } else {
            body = new byte[0];
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** An access token (and refresh token) for a code it issued or a refresh token it gave. */
    private synchronized String token(String form) {
        // Only code and refresh_token are read from the form: grant_type, client id and client
        // secret are ignored, whereas Google's endpoint checks them.
        String code = null, refresh = null;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("code")) code = value;
            if (kv[0].equals("refresh_token")) refresh = value;
        }
        String refreshToken;
        if (code != null && codes.remove(code)) {
            refreshToken = "refresh-" + (++issued);
            refreshTokens.add(refreshToken);
        } else if (refresh != null && refreshTokens.contains(refresh)) {
            refreshToken = refresh;
            refreshes++;
        } else {
            // An unknown or reused code, or an unknown refresh token, gives an empty string, which
            // handle() sends as a 400 with no body. An OAuth 2.0 token endpoint such as Google's
            // answers with a JSON error object, for example invalid_grant.
            return "";
        }
        // The reply states expires_in as 3600 seconds, but this stub keeps each access token valid
        // until expireTokens() clears them, unlike Google, whose tokens stop working once that
        // time has passed.
        String access = "access-" + (++issued);
        accessTokens.add(access);
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refreshToken + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
    }

    /** The original ("d") or a copy fitted within "w<W>-h<H>". */
    private static byte[] picture(File photo, String size) throws IOException {
        if (!size.matches("w\\d+-h\\d+")) return Files.readAllBytes(photo.toPath());
        String[] wh = size.substring(1).split("-h");
        BufferedImage image = ImageIO.read(photo);
        double scale = Math.min(1, Math.min(Double.parseDouble(wh[0]) / image.getWidth(), Double.parseDouble(wh[1]) / image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale)), height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_FAST), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return out.toByteArray();
    }
}
