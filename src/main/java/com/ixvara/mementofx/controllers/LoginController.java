/*
 * Runs the login screen: exactly one of four panels is shown (login fields, progress, error,
 * Google sign-up), and a successful login hands the library list to the callback given to init.
 * init must run first; it restores the saved user name and may log in at once, either with a
 * stored encrypted password or silently with the Google sign-in mark. Every path builds a
 * LoginService, binds the error label to its message, and treats a null value as failure. In the
 * Google path an auth error leads to account creation with a chosen username, then a silent login.
 * Settings live in Database.DB.mainOptionsString under login, save_pass, pass and
 * google_sign_in_refresh_token.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.commands.MementoAuthorizeCommand;
import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3.GetMyLibrariesResult;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.client.CreateAccountService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoAPI.MementoRequestException;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.controllers.GoogleSignInDialogController.GoogleSignInCredential;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.CreateAccountDialog;
import com.ixvara.mementofx.dialogs.GoogleSignInDialog;
import com.ixvara.mementofx.dialogs.ProxySettingsDialog;
import com.ixvara.mementofx.dialogs.ResetPasswordDialog;
import com.ixvara.mementofx.utils.CryptoUtils;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.json.JSONException;

import static com.ixvara.memento.client.commands.MementoAuthorizeCommand.GOOGLE_SIGN_IN_MARK;
import static com.ixvara.mementofx.client.MementoAPI.GET;
import static com.ixvara.mementofx.controllers.CreateAccountDialogController.validateUsername;

public class LoginController extends AnchorPane {

    public VBox googleSignUp;
    public Label googleSignUpError;
    public TextField gsUsername;
    public Button googleSignUpButton;
    public Label appNameLabel;
    public ImageView appLogoImageView;
    @FXML
    Label version;
    @FXML
    CheckBox remember;
    @FXML
    TextField userField;
    @FXML
    PasswordField passwordField;
    @FXML
    Button login;
    @FXML
    VBox loginFields;
    @FXML
    VBox loginProgress;
    @FXML
    VBox errorMessage;
    @FXML
    Label errorMessageLabel;

    private static final Logger log = Logger.getLogger(LoginController.class.getName());
    /**
     * Set by init and called with the libraries result when any login path succeeds; it must be
     * set before a login starts.
     */
    private Consumer<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> onLoginFinished;

    /**
     * Key shared by cryptPass and decryptPass; a stored password can only be read back with the
     * key it was written with.
     */
    private static final String SECRET="CHANGE_ME_16BYTE";

    public void init(Consumer<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> onLoginFinished) {
        this.onLoginFinished = onLoginFinished;
        version.setText(CommonStrings.getString("version") + " " + MementoApp.app.getProperties().getProperty("version"));
        userField.setText(Database.DB.mainOptionsString().getOrDefault("login", ""));
        // The error label is shown, and takes layout space, only while it has text; setText(null)
        // hides it.
        googleSignUpError.visibleProperty().bind(googleSignUpError.textProperty().isNotEmpty());
        googleSignUpError.managedProperty().bind(googleSignUpError.visibleProperty());
        // Sign-up stays disabled while the username field is empty.
        googleSignUpButton.disableProperty().bind(gsUsername.textProperty().isEmpty());

        // save_pass is stored as the string form of a boolean, so it is compared with
        // Boolean.toString(true).
        if (Database.DB.mainOptionsString().getOrDefault("save_pass", "false").equals(Boolean.toString(true))) {
            remember.setSelected(true);
            if (Database.DB.mainOptionsString().containsKey("pass")) {
                String encryptPass = Database.DB.mainOptionsString().get("pass");
                passwordField.setText(decryptPass(encryptPass));
                // Logs in at once with the restored password; no event is needed, so null is
                // passed.
                processLogin(null);
            }
        } else if (MementoAuthorizeCommand.GOOGLE_SIGN_IN_MARK.equals(Database.DB.mainOptionsString().get("pass"))) {
            processSilentGoogleLogin();
        }
    }

    public void OnHideErrorMessage(ActionEvent actionEvent) {
        showLoginFields();
    }

    public void processLogin(ActionEvent actionEvent) {
        showLoginProgress();

        LoginService loginService = createLoginService(userField.getText().trim(), passwordField.getText());
        // Whatever message the task sets with updateMessage appears on the error panel.
        errorMessageLabel.textProperty().bind(loginService.messageProperty());
        loginService.setOnSucceeded(workerEvent -> {
            // LoginService returns null for every failure it handles, so null means show the
            // error.
            if (workerEvent.getSource().getValue() == null) {
                showErrorMessage();
            } else {
                // Settings are saved only after a successful login: the remember choice always,
                // and the encrypted password only when remember is ticked; otherwise pass is
                // removed so no older password or Google mark stays behind.
                Database.DB.mainOptionsString().put("login", userField.getText().trim());
                Database.DB.mainOptionsString().put("save_pass", Boolean.toString(remember.isSelected()));
                if (remember.isSelected()) {
                    Database.DB.mainOptionsString().put("pass", cryptPass());
                } else {
                    Database.DB.mainOptionsString().remove("pass");
                }
                Database.DB.commit();

                GetMyLibrariesResult result = (GetMyLibrariesResult) workerEvent.getSource().getValue();
                onLoginFinished.accept(result);
            }
        });
        loginService.start();
    }

    /**
     * Factory used by processLogin and processSilentGoogleLogin; processGoogleLogin builds its own
     * subclass instead.
     */
    protected LoginService createLoginService(String user, String text) {
        return new LoginService(user, text);
    }

    private String cryptPass() {
        return CryptoUtils.encryptAES(SECRET, passwordField.getText().toString());
    }

    private String decryptPass(String encryptPass) {
        return CryptoUtils.decryptAES(SECRET, encryptPass);
    }

    /**
     * Each of these four methods makes exactly one panel visible and hides the other three.
     */
    private void showLoginProgress() {
        googleSignUp.setVisible(false);
        loginFields.setVisible(false);
        loginProgress.setVisible(true);
        errorMessage.setVisible(false);
    }

    private void showLoginFields() {
        googleSignUp.setVisible(false);
        loginFields.setVisible(true);
        loginProgress.setVisible(false);
        errorMessage.setVisible(false);
    }

    private void showErrorMessage() {
        googleSignUp.setVisible(false);
        loginFields.setVisible(false);
        loginProgress.setVisible(false);
        errorMessage.setVisible(true);
    }

    private void showGoogleSignUp() {
        googleSignUp.setVisible(true);
        loginFields.setVisible(false);
        loginProgress.setVisible(false);
        errorMessage.setVisible(false);
    }

    public void openRememberPassword(ActionEvent actionEvent) {
        new ResetPasswordDialog().showAndWait();
    }

    public void openCreateAccount(ActionEvent actionEvent) {
        // The dialog yields a pair of username and password, which is used to log in right away.
        new CreateAccountDialog().showAndWait().ifPresent(authPair -> {
            userField.setText(authPair.getKey());
            passwordField.setText(authPair.getValue());
            processLogin(null);
        });
    }

    public void openSettings(ActionEvent actionEvent) {
        // Settings are saved only if the dialog returns a value.
        new ProxySettingsDialog().showAndWait().ifPresent(MementoClientSettings::save);
    }

    public void processGoogleLogin(ActionEvent actionEvent) throws GeneralSecurityException, IOException {
        Optional<GoogleSignInCredential> googleCredential = new GoogleSignInDialog().showAndWait();
        googleCredential.ifPresent(this::processGoogleLogin);
    }

    /**
     * Logs in with the saved user name and the bare mark as password; unlike processLogin it
     * writes no settings.
     */
    private void processSilentGoogleLogin() {
        showLoginProgress();
        LoginService loginService = createLoginService(userField.getText().trim(), GOOGLE_SIGN_IN_MARK);
        errorMessageLabel.textProperty().bind(loginService.messageProperty());
        loginService.setOnSucceeded(workerEvent -> {
            if (workerEvent.getSource().getValue() == null) {
                showErrorMessage();
            } else {
                GetMyLibrariesResult result = (GetMyLibrariesResult) workerEvent.getSource().getValue();
                onLoginFinished.accept(result);
            }
        });
        loginService.start();
    }

    private void processGoogleLogin(GoogleSignInCredential googleSignInCredential) {
        showLoginProgress();
        // An AtomicBoolean gives the task's thread a flag it can set and the success handler can
        // read, from inside lambdas that need effectively final variables.
        AtomicBoolean needCreateAccount = new AtomicBoolean(false);
        // The password sent is the mark followed by the Google ID token.
        LoginService loginService = new LoginService(googleSignInCredential.getUserInfo().getEmail(), GOOGLE_SIGN_IN_MARK + googleSignInCredential.getIdToken()) {
            @Override
            protected void onAuthError() {
                needCreateAccount.set(true);
            }
        };
        errorMessageLabel.textProperty().bind(loginService.messageProperty());
        loginService.setOnSucceeded(workerEvent -> {
            if (workerEvent.getSource().getValue() == null) {
                // A null value after an auth error means the account does not exist yet, so
                // sign-up is offered; any other failure shows the error panel.
                if (needCreateAccount.get()) {
                    showGoogleSignUp();
                    String email = googleSignInCredential.getUserInfo().getEmail();
                    // The credential is stored on the field so processGoogleSignUp can read it
                    // back later.
                    gsUsername.setUserData(googleSignInCredential);
                    // The suggested username is the part of the email before '@'; for name@domain
                    // it is name.
                    gsUsername.setText(email.subSequence(0, email.indexOf("@")).toString());
                } else {
                    showErrorMessage();
                }
            } else {
                saveGoogleCredentials(googleSignInCredential);

                GetMyLibrariesResult result = (GetMyLibrariesResult) workerEvent.getSource().getValue();
                onLoginFinished.accept(result);
            }
        });
        loginService.start();
    }

    /**
     * Stores the mark as pass and save_pass as false, so the next init takes the silent Google
     * branch; the refresh token is kept as well.
     */
    private void saveGoogleCredentials(GoogleSignInCredential googleSignInCredential) {
        Database.DB.mainOptionsString().put("login", googleSignInCredential.getUserInfo().getEmail());
        Database.DB.mainOptionsString().put("pass", GOOGLE_SIGN_IN_MARK);
        Database.DB.mainOptionsString().put("save_pass", Boolean.toString(false));
        Database.DB.mainOptionsString().put("google_sign_in_refresh_token", googleSignInCredential.getRefreshToken());
        Database.DB.commit();
    }

    public void processGoogleSignUp(ActionEvent actionEvent) {
        googleSignUpError.setText(null);
        // An invalid username stops here with a localized message and no request is sent.
        if(!validateUsername(gsUsername.getText())) {
            googleSignUpError.setText(CommonStrings.getString("register.validate.username"));
            return;
        }
        // Relies on processGoogleLogin having stored the credential in the field's user data.
        GoogleSignInCredential credential = (GoogleSignInCredential) gsUsername.getUserData();
        showLoginProgress();
        CreateAccountService createAccountService = new CreateAccountService();
        createAccountService.set(gsUsername.getText(),
                GOOGLE_SIGN_IN_MARK + credential.getIdToken(),
                credential.getUserInfo().getEmail(),
                false,
                credential.getUserInfo().getName());
        createAccountService.start();
        // Returns to the sign-up panel; a server error message m is shown as the string for key
        // "register.fail." + m, any other exception as its localized message.
        createAccountService.setOnFailed(workerEvent -> {
            showGoogleSignUp();
            Throwable exception = createAccountService.getException();
            if(exception instanceof MementoAPI.MementoRequestException) {
                String errorMsg = ((MementoAPI.MementoRequestException) exception).getErrorMessage();
                googleSignUpError.setText(CommonStrings.getString("register.fail." + errorMsg));
            } else {
                googleSignUpError.setText(exception.getLocalizedMessage());
            }
        });
        // Once the account exists, its Google credentials are saved and the silent login path
        // finishes the sign-in.
        createAccountService.setOnSucceeded(workerEvent -> {
            MementoApp.app.gaEventHit("feature", "register", "google");
            saveGoogleCredentials(credential);
            processSilentGoogleLogin();
        });
    }

    /**
     * Authenticates on a background task and fetches the cloud libraries; every handled failure
     * sets a message and gives a null value instead of throwing.
     */
    public static class LoginService extends Service<GetMyLibrariesResult> {
        private String login;
        private String pass;

        public LoginService(String login, String pass) {
            this.login = login;
            this.pass = pass;
        }

        @Override
        protected Task<GetMyLibrariesResult> createTask() {
            return new Task<GetMyLibrariesResult>() {
                @Override
                protected GetMyLibrariesResult call() throws Exception {
                    try {
                        log.info("Begin login as " + login + " on " + GET.getMementoServerUrl());
                        // Authentication must succeed before the libraries are fetched; either
                        // call may throw the exceptions handled below.
                        GET.auth(login, pass);
                        GetMyLibrariesResult result = GET.getCloudLibraries();
                        return result;
                    } catch (IOException e) {
                        LoginController.log.log(Level.SEVERE, "Can't login: " + e.getMessage(), e);
                        updateMessage(CommonStrings.getString("io_error"));
                    } catch (JSONException e) {
                        // JSON errors are rethrown, so the task fails instead of succeeding with
                        // null.
                        throw new RuntimeException(e);
                    } catch (MementoRequestException e) {
                        LoginController.log.log(Level.SEVERE, "Can't login: " + e.getMessage(), e);
                        // Response codes pick the message: 503 is an auth error and calls
                        // onAuthError, 505 is an outdated client and runs checkUpdate, 530 is a
                        // blocked user, and any other code is shown with the server's message.
                        if (e.getResponseCode() == 503) {
                            updateMessage(CommonStrings.getString("auth_error"));
                            onAuthError();
                        } else if (e.getResponseCode() == 505) {
                            updateMessage(CommonStrings.getString("old_version_error"));
                            checkUpdate();
                        } else if (e.getResponseCode() == 530) {
                            updateMessage(CommonStrings.getString("auth_error_user_blocked"));
                        } else {
                            updateMessage("Error " + e.getResponseCode() + " " + e.getErrorMessage());
                        }
                    }
                    // Reached only after an IO or request error was handled.
                    return null;
                }
            };
        }

        protected void checkUpdate() {
            new CheckUpdateService().checkNow();
        }

        /**
         * Does nothing here; processGoogleLogin overrides it to flag that an account must be
         * created.
         */
        protected void onAuthError() {}
    }
}
