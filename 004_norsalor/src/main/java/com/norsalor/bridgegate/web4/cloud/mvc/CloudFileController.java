/*
 * Handles a multipart upload of one file into a logged-in cloud user's storage and answers with
 * JSON. The flow goes in order through these steps: resolve the multipart request, pick a file,
 * read the overwrite and camera-photo flags, and check the directory. It then looks up the user
 * from the session, checks quota, checks the file name, records session stats and hands an
 * UploadRequest to the cloud service. Each failed step yields a response built by
 * cloudService.errorCondition (400, 401 or 500) instead of going on. The static Guava and project
 * function objects plug these steps into the Option chain in onSubmit.
 */
package com.norsalor.bridgegate.web4.cloud.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.bridgegate.web4.cloud.svc.UploadRequest;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class CloudFileController extends SimpleFormController {

	/**
	 * First step of the chain in onSubmit: wraps the request's file map in an Option.
	 */
	private static final Function<MultipartHttpServletRequest, Option<Map>> retrieveFiles = new Function<MultipartHttpServletRequest, Option<Map>>() {
		@Override
		public Option<Map> apply(MultipartHttpServletRequest input) {
			return Option.of(input.getFileMap());
		}
	};
	private Msger msger;
	SessionManager sessionMgr;
	ICloudService cloudService;

	private CommonsMultipartResolver uploader;

	/**
	 * Adapts validatePath to a Predicate so it can be used in Option.filter.
	 */
	private static final Predicate<Path> validatePath = new Predicate<Path>() {
		@Override
		public boolean apply(@Nullable Path input) {
			return validatePath(input);
		}
	};

	private static final Function<String, Path> toPath = new Function<String, Path>() {
		@Override
		public Path apply(String input) {
			return Paths.get(input);
		}
	};


	/**
	 * Keeps only the values that are CommonsMultipartFile and drops anything else; an empty map
	 * gives an empty set.
	 */
	private static final Function<Map, Set<CommonsMultipartFile>> extractFiles = new Function<Map, Set<CommonsMultipartFile>>() {
		@Override
		public Set<CommonsMultipartFile> apply(Map input) {
			final Set<CommonsMultipartFile> values = new HashSet<>();
			for(Object item : input.values()) {
				if (item instanceof CommonsMultipartFile)
					values.add((CommonsMultipartFile) item);
			}

			return values;
		}
	};

	/**
	 * Compared against each element of a path, so a "." or ".." at any depth makes it invalid.
	 */
	private static final ImmutableSet<Path> badPaths = ImmutableSet.of(Paths.get("."), Paths.get(".."));

	/**
	 * Accepts only relative paths: nothing absolute, nothing starting with '/' or '\', and no "."
	 * or ".." element. For example "docs/a.txt" passes and "docs/../a.txt" fails. Paths.get("")
	 * has a single empty element and is not absolute, so it passes.
	 */
	public static boolean validatePath(Path path) {
		boolean valid = !path.isAbsolute() && !path.toString().startsWith("/") && !path.toString().startsWith("\\");
		for (Path folder : path) {
			if (badPaths.contains(folder)) {
				valid = false;
				break;
			}
		}
		return valid;
	}

    // yields the first uploaded file, or None when nothing was uploaded
    private final com.google.common.base.Function<Set<CommonsMultipartFile>, Option<CommonsMultipartFile>> headOption = new Function<Set<CommonsMultipartFile>, Option<CommonsMultipartFile>>() {
        @Override
        public Option<CommonsMultipartFile> apply(Set<CommonsMultipartFile> input) {
            // When several files are uploaded only one is used; the set is a HashSet, so which one
            // does not follow upload order.
            if (input.isEmpty()) {
                return None.of();
            }
			return Some.of(input.iterator().next());
        }
    };


    /**
     * The command is a placeholder; onSubmit reads the files and parameters straight from the
     * request.
     */
    @Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		return None.of();
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest simpleRequest, HttpServletResponse response, Object command, BindException errors) throws Exception {
		// Uses the injected resolver, so setUploader must have been called before any submit.
		final MultipartHttpServletRequest request = uploader.resolveMultipart(simpleRequest);
		final FileUploadCommand cmd = new FileUploadCommand();
        cmd.setFile(
                Option.of(request)
                        .flatMap(retrieveFiles)
                        .map(extractFiles)
                        .flatMap(headOption).orNull()
        );

        // When the parameter is missing, the flag falls back to false.
        final boolean overwrite = Option.of(request.getParameter("overwrite")).map(Functions.toBoolean).getOrElse(false);
        final boolean isCameraPhoto = Option.of(request.getParameter("isCameraPhoto")).map(Functions.toBoolean).getOrElse(false);
        // A missing directory becomes "", which passes validatePath; a directory that fails the
        // check yields a 400 without any user or quota lookup.
        final Response result = Option.of(request.getParameter("directory"))
                .orElse(Option.of(""))
                .map(toPath)
                .filter(validatePath)
                .some(new Function<Path, Response>() {
                    @Override
                    public Response apply(final Path directory) {
                        // When there is no FTP cloud user in the session, the response is a 401.
                        return Option.of(sessionMgr.getFTPCloudUser(request))
                                .some(new Function<User, Response>() {
                                    @Override
                                    public Response apply(final User user) {
                                        Map<String, Double> quota = cloudService.getFTPQuotaUsed(user);
                                        // Upload proceeds only when a quota map exists and has
                                        // percentUsed below 100; e.g. 99.5 passes, while 100 or a
                                        // missing key gives the over-quota 400.
                                        if(quota != null && quota.containsKey("percentUsed") && quota.get("percentUsed") < 100 ) {
                                            return Option.of(cmd.getFile())
                                                    .some(new Function<CommonsMultipartFile, Response>() {
                                                        @Override
                                                        public Response apply(CommonsMultipartFile file) {
                                                            try {
                                                                String fileName = file.getOriginalFilename();
                                                                // The file name must pass the same path rules as the
                                                                // directory, so "../a.txt" or "/a.txt" is refused
                                                                // with a 400 before any path is built.
                                                                if (fileName == null || !validatePath(Paths.get(fileName))) {
                                                                    return cloudService.errorCondition(400, "An invalid file name was specified").apply();
                                                                }
                                                                // The name is resolved under the user's upload path
                                                                // for the chosen directory. Element 0 of the result
                                                                // is taken as the account name, e.g.
                                                                // "acct1/docs/a.txt" gives "acct1".
                                                                Path relativeTarget = cloudService.getUploadPath(user, directory).resolve(fileName);
                                                                System.out.println("Loading to " + relativeTarget);
                                                                String accountName = relativeTarget.getName(0).toString();
                                                                UploadRequest uploadRequest = new UploadRequest(user,
                                                                        accountName, request.getRemoteAddr(),
                                                                        file, relativeTarget,
                                                                        overwrite, isCameraPhoto);
																// Session statistics are recorded under "Cloud"
																// before the save is attempted, so they are logged
																// even if saving fails.
																SystemManager.addHttpSessionsStats(request.getSession().getId(), "Cloud" ,
																		request.getRequestURI(), request.getRemoteAddr(), request.getRemoteHost(),
																		user.getUserName(), accountName);
                                                                return cloudService.saveFile(uploadRequest);
                                                            } catch (Exception e) {
                                                                Log.info(this.getClass(), "Could not copy file: " + e.getMessage());
                                                                Log.debug(this.getClass(), e);
                                                                return cloudService.errorCondition(500, e.getLocalizedMessage()).apply();
                                                            }
                                                        }
                                                    }).none(cloudService.errorCondition(400, "No file specified to upload"));
                                        } else {
                                        	return cloudService.errorCondition(400, "User is over quota").apply();
                                        }
                                    }
                                }).none(cloudService.errorCondition(401, "User not logged in"));
                    }
                }).none(cloudService.errorCondition(400, "An invalid directory was specified"));

		// The chosen response's result code becomes the HTTP status and its model is written as
		// JSON; returning null tells Spring the response is already complete, so no view is
		// rendered.
		response.setContentType("application/json");
		response.setStatus(result.getResultCode());
		new ObjectMapper().writeValue(response.getWriter(), result.getModel());
		return null;
	}

	public Msger getMsger() {
		return msger;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public ICloudService getCloudService() {
		return cloudService;
	}

	public void setCloudService(ICloudService cloudService) {
		this.cloudService = cloudService;
	}

	public CommonsMultipartResolver getUploader() {
		return uploader;
	}

	public void setUploader(CommonsMultipartResolver uploader) {
		this.uploader = uploader;
	}
}
