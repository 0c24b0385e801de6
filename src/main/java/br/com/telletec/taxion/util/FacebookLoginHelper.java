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

import com.facebook.c.k;
import com.facebook.i;
import com.facebook.o;
import com.facebook.r;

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

		if (com.facebook.d.c.a_2.d())
		{
			com.facebook.d.c.a_2.a(context, new com.facebook.d.b.a_2.a_3()
					.a(linkAppStore)
					.b("https://www.mydomain.com/my_invite_image.jpg")
					.a());
		}
	}

	// Função que inicializa login com o facebook
	public void loginWithFacebook(final Activity context, com.facebook.e callbackManager, final AccountCallback.AccountAction accountAction) {
		// Variável quer armazena usuário
		user = new User();

		// Registra o callback do login
		com.facebook.c.i.a().a(callbackManager, new com.facebook.g<k>() {
			@Override
			public void a() {
				notifyMessage(accountAction, "Login com Facebook cancelado!");
			}

			@Override
			public void a(final k loginResult) {
				// Traz os atributos do usuário
				o request = o.a(loginResult.a(), new o.c() {
					// Função que recebe resultado do Login com Facebook
					@Override
					public void a(JSONObject jsonObject, r response) {
						// Trata o resultado do login com o facebook
						handleLoginResult(accountAction, jsonObject, response);
					}

				});

				// Cria o bundle padrão
				Bundle parameters = new Bundle();

				// Adiciona parâmetros padrão
				parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, name");

				// Define os parâmetros do request
				request.a(parameters);

				// Executa a requisição solicitando usuario
				request.j();
			}

			@Override
			public void a(i exception) {
				com.facebook.c.i.a().b();

				notifyMessage(accountAction, "Erro ao fazer Login com Facebook!");
			}
		});

		// Faz login com Facebook
		com.facebook.c.i.a().a(context, Arrays.asList("public_profile", "email"));
	}

	// Função que adiciona listener
	public void addListener(AvatarCallback listener) {
		listeners.add(listener);
	}

	// Função que trata o resultado do login com Facebook
	void handleLoginResult(AccountCallback.AccountAction accountAction, JSONObject jsonObject, r response) {
		// Se não caiu em nenhum dos erros
		if (response.a() == null) {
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
