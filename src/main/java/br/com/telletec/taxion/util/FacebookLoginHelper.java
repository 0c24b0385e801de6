package br.com.telletec.taxion.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.AvatarCallback;
import br.com.telletec.taxion.model.User;

import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookLoginHelper {

	// Usuário do facebook
	private User user;
	// Listeners para eventos
	private List<AvatarCallback> listeners = new ArrayList<AvatarCallback>();
	
	// Função que triga chamada de load do picture
	private void notifyPicture(Bitmap bmp) {
		// Prepara e inicia o envio de dados
		for (AvatarCallback listener : listeners) 
			listener.onImageLoaded(bmp);
	}

	private void notifyOutcome(AccountCallback.AccountAction accountAction) {
		// Prepara e inicia o envio de dados
		for (AvatarCallback listener : listeners) 
			listener.onAccountAction(accountAction);
	}

	private void notifySuccess(AccountCallback.AccountAction accountAction, User data) {
		// Prepara e inicia o envio de dados
		for (AvatarCallback listener : listeners) 
			listener.onAccountActionData(accountAction, data);
	}

	private void notifyMessage(AccountCallback.AccountAction accountAction, String message) {
		// Prepara e inicia o envio de dados
		for (AvatarCallback listener : listeners) 
			listener.onAccountActionMessage(accountAction, message);
	}

	// Função que compartilha convite com o facebook
	public void shareInvite(Activity context){
		// Link de download do App
		String linkAppStore = context.getString(R.string.facebook_url_download);

		if (com.facebook.share.widget.AppInviteDialog.canShow())
		{
			com.facebook.share.widget.AppInviteDialog.show(context, new com.facebook.share.model.AppInviteContent.Builder()
					.setApplinkUrl(linkAppStore)
					.setPreviewImageUrl("https://www.mydomain.com/my_invite_image.jpg")
					.build());
		}
	}

	// Função que inicializa login com o facebook
	public void loginWithFacebook(final Activity context, com.facebook.CallbackManager callbackManager, final AccountCallback.AccountAction accountAction) {
		// Variável quer armazena usuário
		user = new User();

		// Registra o callback do login
		com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new com.facebook.FacebookCallback<LoginResult>() {
			@Override
			public void onCancel() {
				notifyMessage(accountAction, "Login com Facebook cancelado!");
			}

			@Override
			public void onSuccess(final LoginResult loginResult) {
				// Traz os atributos do usuário
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					// Função que recebe resultado do Login com Facebook
					@Override
					public void onCompleted(JSONObject jsonObject, GraphResponse response) {
						// Trata o resultado do login com o facebook
						handleLoginResult(accountAction, jsonObject, response);
					}

				});

				// Cria o bundle padrão
				Bundle parameters = new Bundle();

				// Adiciona parâmetros padrão
				parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, name");

				// Define os parâmetros do request
				request.setParameters(parameters);

				// Executa a requisição solicitando usuario
				request.executeAsync();
			}

			@Override
			public void onError(FacebookException exception) {
				com.facebook.login.LoginManager.getInstance().logOut();

				notifyMessage(accountAction, "Erro ao fazer Login com Facebook!");
			}
		});

		// Faz login com Facebook
		com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(context, Arrays.asList("public_profile", "email"));
	}

	// Função que adiciona listener
	public void addListener(AvatarCallback listener) {
		listeners.add(listener);
	}

	// Função que trata o resultado do login com Facebook
	void handleLoginResult(AccountCallback.AccountAction accountAction, JSONObject jsonObject, GraphResponse response) {
		// Se não caiu em nenhum dos erros
		if (response.getError() == null) {
			// Se foi encontrado o usuário
			if (jsonObject != null && jsonObject.optString("email", null) != null) {
				// Id do usuário no Facebook
				this.user.setFacebookId(jsonObject.optString("id"));
				// Salva o email do usuário
				this.user.setEmail(jsonObject.optString("email"));
				// Salva o nome do usuário
				this.user.setName(jsonObject.optString("name"));
				// Notifica o sucesso do login com Facebook
				notifySuccess(accountAction, this.user);
			}
			// Se não conseguiu trazer email
			else if (jsonObject != null && jsonObject.optString("email", null) == null)
				// Exibe que não foi possível trazer email
				notifyMessage(accountAction, "Login com Facebook não autorizado, verifique se seu e-mail já foi autorizado no Facebook!");
			else {
				if (TaxionUtils.isNetworkConnected())
					notifyMessage(accountAction, "Login com Facebook não autorizado!");
				else
					notifyOutcome(accountAction);
			}
		} else {
			notifyMessage(accountAction, "Erro ao fazer Login com Facebook!");
		}
	}

	// Método que carrega a imagem do perfil
	public synchronized void loadProfilePicture(final String userId) {
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {

				InputStream is;
				try {
					is = new URL("https://graph.facebook.com/" + params[0] + "/picture").openStream();
				} catch (Exception e) {
					return null;
				}

				Drawable icon;
				try {
					icon = Drawable.createFromStream(is, "facebook-pictures");
				} finally {
					try {
						is.close();
					} catch (Exception e) {
						// Ignora erro ao fechar o stream
					}
				}
				return TaxionUtils.drawableToBitmap(icon);
			}

			@Override
			protected void onPostExecute(Bitmap bmp) {
				notifyPicture(bmp);
			}
		}.execute(userId);

	}

}
